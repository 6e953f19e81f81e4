package com.sap.content2go.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import com.sap.content2go.AppDriver;
import com.sap.content2go.R;
import com.sap.content2go.deck.DeckJobsTest;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.widget.ThumbnailsWidgetService;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.host.HostRunner;

/** B4: the recently viewed widget shows a thumbnail in each of its items when a viewed card has none. */
@RunWith(HostRunner.class)
public class ViewedThumbnailsTest {

    @Test
    public void aViewedCardWithoutThumbnailLeavesNoEmptyItem() throws Exception {
        AppDriver app = DeckJobsTest.renderedDemoDeck().steps("tap:card_image_view");
        String viewed = app.top().getIntent().getStringExtra("EXTRA_CARD_ID");
        app.steps("back;background");
        int cards = ModelHelper.getAllCards().size();
        assertEquals(cards, WidgetsTest.items(ThumbnailsWidgetService.class).size());
        // the viewed card, first on the widget, has lost its thumbnail (as a card whose image was not saved)
        File thumbnail = FileSystemUtils.getWidgetThumbnail(viewed);
        assertNotNull(thumbnail);
        assertTrue(thumbnail.delete());

        List<View> items = WidgetsTest.items(ThumbnailsWidgetService.class);
        assertEquals(cards - 1, items.size());
        for (View item : items) {
            assertNotNull(((ImageView) item.findViewById(R.id.cards_thumbnails_image_item)).getDrawable());
        }
    }
}
