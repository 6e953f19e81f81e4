package com.sap.content2go.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide's annotation processor generates {@link GlideApp} and its request
 * classes from it, and adds the library modules compiled with it, such as the one that loads
 * encrypted card images.
 */
@GlideModule
public final class CardsAppGlideModule extends AppGlideModule {

    /**
     * Components come from the annotated library modules, not from the manifest.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
