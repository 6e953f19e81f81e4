/*
 * Renders deck cards one at a time in a hidden WebView and stores each captured card image
 * encrypted on disk. Work runs in a chain of passes on the disk thread, driven by a queue of
 * entries. Entries come from downloaded deck zips and from cards due for an auto-refresh.
 * onActivityStarted and onZipWithChangesDownloaded start a chain, and the bridge callbacks
 * continue it until the queue is empty. Shared flags for visibility, UI5 loading, a pending queue
 * update and an active chain decide whether a pass renders or returns early. A 15-second timer per
 * card treats a stalled render as a failure. When the queue empties, widget thumbnails are kept or
 * deleted by policy, and after a full deck download, local cards missing from the zips are
 * deleted.
 */
package com.sap.content2go.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.deck.DeckPresenter;
import com.sap.content2go.encryption.AesHelper;
import com.sap.content2go.logging.LogModel;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.SharedPrefsUtils;
import com.sap.content2go.model.entities.ActivityLog;
import com.sap.content2go.model.entities.Card;
import com.sap.content2go.model.entities.RenderingQueueEntry;
import com.sap.content2go.model.json.CardManifest;
import com.sap.content2go.model.json.JsMessageAttributes;
import com.sap.content2go.model.json.JsonUtils;
import com.sap.content2go.model.repositories.actions.ActionsRepository;
import com.sap.content2go.model.repositories.activities.ActivityLogRepository;
import com.sap.content2go.model.repositories.globalparameters.GlobalParametersRepository;
import com.sap.content2go.rendering.RenderingJsBridge;
import com.sap.content2go.rendering.RenderingQueueCardObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor passes this instance to the bridge as its listener, so the three overrides below
 * are how rendering results re-enter the chain.
 */
public class RenderingQueueManager implements RenderingJsBridge.JsBridgeListener {

  private static final Logger sLogger = LoggerFactory.getLogger(RenderingQueueManager.class);

  private DeckPresenter mPresenter;
  private RenderingJsBridge mJsBridge;
  private ActivityLogRepository mActivityLogRepo;
  private ActionsRepository mActionsRepo;
  private GlobalParametersRepository mGlobalParametersRepo;
  /**
   * A cancelled Timer cannot schedule again, so every cancel that must be followed by later use is
   * paired with a new Timer. After shutDown it is null, hence the null checks elsewhere.
   */
  private Timer mRenderingTimer;
  /**
   * Card whose front render started last. A failure is acted on only when the queue head matches
   * it, and it is cleared then, so a bridge failure and a timeout for the same card delete it only
   * once.
   */
  private String mRenderingCardId;
  private boolean mActivityVisible;
  private boolean mUi5Loaded;
  /**
   * Set by scheduleQueueUpdate and cleared only at the end of updateQueue, so the next pass
   * processes pending zips and auto-refresh cards first.
   */
  private boolean mWaitingToUpdateQueue;
  /**
   * True while a chain is running. A start request that sees it set returns, so only one card
   * renders at a time.
   */
  private boolean mRendering;
  /**
   * Kept across passes until the queue empties. The card ids collected while it is set drive the
   * deletion of cards absent from the full deck.
   */
  private boolean mIsFullDeckDownload;
  private Set<String> mZipCardIds;

  public RenderingQueueManager(
      Context context,
      WebView renderingWebView,
      DeckPresenter presenter,
      ActivityLogRepository activityLogRepo,
      ActionsRepository actionsRepo,
      LogModel logModel,
      GlobalParametersRepository globalParametersRepository) {

    mPresenter = presenter;
    mJsBridge =
        new RenderingJsBridge(
            renderingWebView, logModel, context.getFilesDir().getPath(), this);
    mActivityLogRepo = activityLogRepo;
    mActionsRepo = actionsRepo;
    mGlobalParametersRepo = globalParametersRepository;
    mRenderingTimer = new Timer();
    mActivityVisible = false;
    mUi5Loaded = false;
    mWaitingToUpdateQueue = false;
    mRendering = false;
    mIsFullDeckDownload = false;
    mZipCardIds = new HashSet<>();
  }

  /**
   * If UI5 is not loaded yet, this pass still processes zips but returns before rendering;
   * onSapUi5Loaded then starts the chain.
   */
  public void onActivityStarted() {
    mActivityVisible = true;
    mUi5Loaded = mJsBridge.isUi5Loaded();
    if (!mUi5Loaded) {
      mJsBridge.loadSapUi5();
    }
    sLogger.debug("Activity started. Scheduling queue update");
    scheduleQueueUpdate();
  }

  /**
   * A capture arriving after this sees notReadyToRender and stops, leaving its entry at the head
   * of the queue for the next start. The timer is replaced so a pending timeout cannot fire.
   */
  public void onActivityStopped() {
    mActivityVisible = false;
    mRendering = false;
    mWaitingToUpdateQueue = false;
    if (mRenderingTimer != null) {
      mRenderingTimer.cancel();
      mRenderingTimer = new Timer();
    }
  }

  /**
   * Callbacks still in flight check mPresenter for null, and renderSide checks mJsBridge, so late
   * results stop quietly instead of continuing the chain.
   */
  public void shutDown() {
    mJsBridge.stop();
    mPresenter = null;
    mJsBridge = null;
    mActivityLogRepo = null;
    mActionsRepo = null;
    mRenderingTimer.cancel();
    mRenderingTimer = null;
    mUi5Loaded = false;
    mWaitingToUpdateQueue = false;
    mRendering = false;
  }

  public void onZipWithChangesDownloaded(boolean isFullDeckDownload) {
    // Stored even while the activity is hidden, so the pass scheduled by the next
    // onActivityStarted still treats the zip as a full deck.
    mIsFullDeckDownload = isFullDeckDownload;
    if (!mActivityVisible) return;
    sLogger.info("Zip downloaded. Scheduling queue update");
    scheduleQueueUpdate();
  }

  @Override
  public void onSapUi5Loaded() {
    sLogger.debug("UI5 loaded successfully");
    mUi5Loaded = true;
    // Passes false (a start), so a chain already running is not doubled; this matters when
    // onActivityStarted's pass is still waiting on UI5.
    updateQueueIfNecessaryAndRenderNextCardIfReady(false);
  }

  @Override
  public void onRenderingFailed() {
    handleRenderingFailure();
  }

  @Override
  public void onBitmapCaptured(
      Bitmap bitmap,
      JsMessageAttributes messageAttributes,
      boolean finishedRenderingBack,
      boolean backNeedsRendering) {
    // Steps run in order: check readiness, delete the old image, encode and encrypt, save, notify
    // the presenter on the main thread, then continue back on the disk thread with the back side
    // or the next card.
    AppExecutors.doOnDiskThread(
        () -> {
          String cardId = messageAttributes.cardId;
          String side = finishedRenderingBack ? "back" : "front";
          String trace = "Finished capturing card image. Card ID: {} | Side: {}";
          sLogger.debug(trace, cardId, side);
          // Leaving here keeps the entry at the head. Its timer is not cancelled, because only a
          // new card, a failure, the end of the queue or onActivityStopped cancels it.
          if (notReadyToRender()) {
            sLogger.debug("Captured bitmap but deck activity not in foreground. Exiting.");
            return;
          }
          File imageFile = FileSystemUtils.getCardImageFile(cardId, finishedRenderingBack);
          if (imageFile != null) {
            sLogger.debug("Deleting old image file. Success: " + imageFile.delete());
          }
          List<RenderingQueueEntry> renderingQueue = ModelHelper.getRenderingQueue();
          if (renderingQueue.isEmpty()) return;
          RenderingQueueEntry renderingQueueEntry = renderingQueue.get(0);
          // For a changed card, the pending action is removed only after its last side is
          // captured, that is, when no back render follows.
          if (renderingQueueEntry.getStatus().equals("changed")) {
            if (!backNeedsRendering) {
              mActionsRepo.getPerformedAction(renderingQueueEntry.getCardId(), action -> {
                if (action != null) mActionsRepo.deletePerformedAction(action);
              });
            }
          }
          sLogger.debug("Encrypting card image. Card ID: {} | Side: {}", cardId, side);
          ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
          // PNG is lossless, so the quality value 100 does not change the output.
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
          byte[] imageData = byteStream.toByteArray();
          // These aborts leave the entry at the head without continuing. The timer started before
          // the front then fires and handles the card as a failed render.
          if (!ModelHelper.isSecureStoreOpen()) {
            sLogger.debug("Preparing to encrypt and save bitmap but secure store closed. Aborting.");
            return;
          }
          byte[] keyBytes = ModelHelper.getImageEncryptionKey();
          if (keyBytes == null) {
            sLogger.debug(
                "Preparing to encrypt and save bitmap but got null encryption key. Aborting.");
            return;
          }
          byte[] ivBytes = ModelHelper.getImageEncryptionIv();
          if (ivBytes == null) {
            sLogger.debug("Preparing to encrypt and save bitmap but got null IV. Aborting.");
            return;
          }
          String algorithm = null;
          CardManifest manifest = JsonUtils.getCardManifest(cardId);
          // algorithm stays null when the card has no manifest, and is passed to AesHelper as is.
          if (manifest != null) algorithm = manifest.algorithm;
          byte[] encryptedImageData = AesHelper.encryptData(imageData, keyBytes, ivBytes, algorithm);
          FileSystemUtils.saveEncryptedImageData(
              encryptedImageData,
              (double) bitmap.getHeight() / bitmap.getWidth(),
              cardId,
              finishedRenderingBack);
          // Copied into locals for the lambdas below; finalAlgorithm exists because algorithm is
          // reassigned above and so is not effectively final.
          int indexInGroup = renderingQueueEntry.getIndexInGroup();
          String status = renderingQueueEntry.getStatus();
          String finalAlgorithm = algorithm;
          // After shutDown the image is saved, but the entry stays queued and the chain ends here.
          if (mPresenter == null) return;
          AppExecutors.doOnMainThread(
              () -> mPresenter.onCardRendered(
                  messageAttributes,
                  !finishedRenderingBack,
                  indexInGroup,
                  renderingQueue.size(),
                  status,
                  finalAlgorithm,
                  () -> AppExecutors.doOnDiskThread(
                      () -> {
                        if (!finishedRenderingBack) {
                          if (mPresenter != null) mPresenter.removePlaceholderCard(cardId);
                          // Thumbnails are saved at render time only in demo mode or when
                          // feature-vector policies are on; otherwise the end of the queue deletes
                          // them all.
                          if (ModelHelper.isInDemoMode()
                              || SharedPrefsUtils.areFeatureVectorPoliciesEnabled()) {
                            Card card = ModelHelper.getCard(cardId);
                            if (card != null) FileSystemUtils.saveWidgetThumbnail(bitmap, card);
                          }
                        }
                        if (backNeedsRendering) {
                          sLogger.debug("Image saved for card {}. Rendering back.", cardId);
                          // The same head entry is used for the back side, so the entry stays
                          // queued until the back is captured. The timer is not restarted, so the
                          // 15 seconds cover both sides.
                          renderSide(renderingQueueEntry, true);
                        } else {
                          sLogger.debug("Image saved for card {}. Rendering next card.", cardId);
                          // Removed before continuing so the next pass reads the following entry
                          // as the head.
                          ModelHelper.removeEntryFromRenderingQueue(null, renderingQueueEntry.getCardId());
                          updateQueueIfNecessaryAndRenderNextCardIfReady();
                        }
                      })
              )
          );
        });
  }

  private boolean notReadyToRender() {
    return !mActivityVisible || !mUi5Loaded;
  }

  /**
   * If a chain is running, this only sets the flag, and the chain's next pass picks up the update.
   */
  private synchronized void scheduleQueueUpdate() {
    mWaitingToUpdateQueue = true;
    if (!mRendering) {
      updateQueueIfNecessaryAndRenderNextCardIfReady(false);
    }
  }

  /**
   * Continuation form, used after each finished entry so the chain proceeds even though mRendering
   * is set.
   */
  private void updateQueueIfNecessaryAndRenderNextCardIfReady() {
    updateQueueIfNecessaryAndRenderNextCardIfReady(true);
  }

  /**
   * Handles one queue entry per pass on the disk thread. Every finished entry calls this again, so
   * the chain runs until the queue is empty. Pending zips are processed first, even when rendering
   * cannot start. A start (nextCard false) that finds a card rendering leaves the next card to that
   * card's end, so that one chain renders the cards one at a time.
   */
  private synchronized void updateQueueIfNecessaryAndRenderNextCardIfReady(boolean nextCard) {
    AppExecutors.doOnDiskThread(
        () -> {
          // Runs before the readiness check, so zips are turned into queue entries even while UI5
          // is loading or the activity is hidden.
          if (mWaitingToUpdateQueue) {
            updateQueue();
          }
          // Cases: not visible or UI5 not loaded returns; a start while a chain runs returns; a
          // continuation, or a start with no chain, goes on.
          if (notReadyToRender() || (mRendering && !nextCard)) return;
          if (!mRendering) {
            mRendering = true;
            if (mPresenter != null) {
              AppExecutors.doOnMainThread(() -> mPresenter.onRenderingStarted());
            }
          }
          List<RenderingQueueEntry> renderingQueue = ModelHelper.getRenderingQueue();
          int numCardsToRender = renderingQueue.size();
          if (numCardsToRender > 0) {
            sLogger.info("{} cards left to render...", numCardsToRender);
            RenderingQueueEntry renderingQueueEntry = renderingQueue.get(0);
            // The head is given priority 1, the same value auto-refresh entries receive, and the
            // change is saved.
            renderingQueueEntry.setPriority(1);
            ModelHelper.updateRenderingQueueEntry(renderingQueueEntry);
            switch (renderingQueueEntry.getStatus()) {
              case "added":
              case "changed":
                // Only added and changed cards get a rendering timeout; deleted and other entries
                // finish without the bridge.
                resetRenderingTimer(renderingQueueEntry.getCardId());
                renderSide(renderingQueueEntry, false);
                break;
              case "deleted":
                // For a deleted card, the entry is removed and the chain continues only from
                // deleteCard's completion callback.
                mActionsRepo.getPerformedAction(renderingQueueEntry.getCardId(), action -> {
                  if (action != null) mActionsRepo.deletePerformedAction(action);
                });
                ModelHelper.deleteCard(
                    renderingQueueEntry.getCardId(),
                    false,
                    () -> {
                      ModelHelper.removeEntryFromRenderingQueue(null, renderingQueueEntry.getCardId());
                      updateQueueIfNecessaryAndRenderNextCardIfReady();
                    },
                    null);
                if (mPresenter != null) {
                  mPresenter.removePlaceholderCard(renderingQueueEntry.getCardId());
                }
                break;
              // Only the card's group position is updated on the main thread; removing the entry
              // and continuing then go back to the disk thread. With no presenter, the chain stops
              // here.
              case "other":
                String cardId = renderingQueueEntry.getCardId();
                int indexInGroup = renderingQueueEntry.getIndexInGroup();
                if (mPresenter == null) break;
                AppExecutors.doOnMainThread(
                    () -> {
                      mPresenter.updateGroupIfIndexChanged(cardId, indexInGroup);
                      AppExecutors.doOnDiskThread(
                          () -> {
                            ModelHelper.removeEntryFromRenderingQueue(
                                null, renderingQueueEntry.getCardId());
                            updateQueueIfNecessaryAndRenderNextCardIfReady();
                          });
                    });
                break;
              default:
            }
          } else {
            // The queue is empty: the chain ends, so the next scheduleQueueUpdate or
            // onSapUi5Loaded starts a new one.
            mRendering = false;
            if (mRenderingTimer != null) mRenderingTimer.cancel();
            sLogger.info("Done rendering all cards");
            if (mPresenter != null) AppExecutors.doOnMainThread(() -> mPresenter.onRenderingFinished());
            if (renderingQueue.size() == 0) {
              // Without demo mode or feature-vector policies, thumbnails are not kept: each card's
              // saved flag is cleared and every thumbnail file is deleted.
              if (!ModelHelper.isInDemoMode()
                  && !SharedPrefsUtils.areFeatureVectorPoliciesEnabled()) {
                List<Card> allCards = new ArrayList<>(ModelHelper.getAllCards());
                for (Card card : allCards) {
                  ModelHelper.updateCardWidgetThumbnailSaved(card, false);
                }
                String trace = "Deleting all widget thumbnails";
                sLogger.debug(trace);
                FileSystemUtils.deleteAllWidgetThumbnails();
              } else {
                String trace = "Saving any widget thumbnails not saved when the card rendered";
                sLogger.debug(trace);
                FileSystemUtils.decryptAndSaveWidgetThumbnails();
              }
              // Example: the zips listed A and B while the local deck holds A, B and C, so C is
              // deleted and logged as CARD_DELETED. Both fields reset only inside this branch.
              if (mIsFullDeckDownload && !mZipCardIds.isEmpty()) {
                List<Card> allCards = new ArrayList<>(ModelHelper.getAllCards());
                for (Card card : allCards) {
                  String cardId = card.getCardId();
                  if (!mZipCardIds.contains(cardId)) {
                    String cardTypeId = card.getCardTypeId();
                    String trace = "Card exists locally but not in the full deck zip manifest. "
                        + "Deleting card locally. CardTypeId: {} CardId: {}";
                    sLogger.error(trace, cardTypeId, cardId);
                    ModelHelper.deleteCard(cardId, false, null, null);
                    mActivityLogRepo.insertActivity(
                        cardId, ActivityLog.ActivityType.CARD_DELETED, false, false, null);
                  }
                }
                mIsFullDeckDownload = false;
                mZipCardIds.clear();
              }
            }
          }
        });
  }

  /**
   * Builds the render input from the card's extracted JSON (OData objects, parameters, models) and
   * the entry status, storing any global parameters before the bridge call.
   */
  private void renderSide(RenderingQueueEntry entry, boolean back) {
    String side = back ? "back" : "front";
    sLogger.debug("Rendering {} of card {}", side, entry.getCardId());
    String cardId = entry.getCardId();
    ArrayList<String> odataObjects = JsonUtils.extractODataObjects(cardId);
    String globalParameters = JsonUtils.extractParametersAsString(cardId);
    if (globalParameters != null) {
      addGlobalParameters(globalParameters);
    }
    String models = JsonUtils.extractModelsAsString(cardId);
    if (mJsBridge != null) {
      mJsBridge.renderSide(cardId, odataObjects, globalParameters, models, entry.getStatus(), back);
    }
  }

  /**
   * Each new card cancels the previous card's timer, so a late timeout for an earlier card cannot
   * fire after the next one starts.
   */
  private void resetRenderingTimer(String cardId) {
    if (mRenderingTimer != null) mRenderingTimer.cancel();
    mRenderingCardId = cardId;
    mRenderingTimer = new Timer();
    mRenderingTimer.schedule(
        new TimerTask() {
          @Override
          public void run() {
            // Runs on the Timer's own thread, not the disk thread; handleRenderingFailure is
            // synchronized for that reason.
            onRenderingTimeout(cardId);
          }
        },
        15000);
  }

  private void onRenderingTimeout(String cardId) {
    List<RenderingQueueEntry> renderingQueue = ModelHelper.getRenderingQueue();
    // Check that the queue is unchanged before calling handleRenderingFailure
    if (!renderingQueue.isEmpty() && renderingQueue.get(0).getCardId().equals(cardId)) {
      handleRenderingFailure();
    }
  }

  /**
   * The head entry is taken as the failed card, and nothing happens when the queue is empty or the
   * head is not the card whose rendering is pending. Its entry is
   * removed and the failure logged only after the card is deleted, and then the chain continues.
   */
  private synchronized void handleRenderingFailure() {
    List<RenderingQueueEntry> renderingQueue = ModelHelper.getRenderingQueue();
    if (renderingQueue.isEmpty()) return;
    String cardId = renderingQueue.get(0).getCardId();
    if (!cardId.equals(mRenderingCardId)) return;
    // Clearing the id makes a second report for this card, from the bridge or the timer, return at
    // the id check above.
    mRenderingCardId = null;
    if (mRenderingTimer != null) mRenderingTimer.cancel();
    sLogger.error("Failed to render card {}. Rendering next card.", cardId);
    // The entry is removed and the chain resumed only once the failed card's data is gone, so the
    // next pass cannot pick up the same card.
    ModelHelper.deleteRenderingFailedCard(
        cardId,
        () -> {
          ModelHelper.removeEntryFromRenderingQueue(null, cardId);
          mActivityLogRepo.insertActivity(
              cardId, ActivityLog.ActivityType.RENDERING_FAILED, false, false, null);
          updateQueueIfNecessaryAndRenderNextCardIfReady();
        });
  }

  /**
   * Auto-refresh entries are added first, then every pending deck zip is processed oldest first
   * until none remain.
   */
  private synchronized void updateQueue() {
    sLogger.info("Updating queue...");
    prependAutoRefreshCards();
    while (FileSystemUtils.zipsPending("DECK_ZIP")) {
      processOldestZip();
    }
    sLogger.info("Rendering queue updated");
    mWaitingToUpdateQueue = false;
  }

  /**
   * Compares the card's last render time with now at the precision of its interval. A last render
   * in the future is skipped, and an unknown interval never refreshes.
   */
  private void prependAutoRefreshCards() {
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(System.currentTimeMillis());
    Calendar renderedCal = Calendar.getInstance();
    List<Card> allCards = ModelHelper.getAllCards();
    for (Card card : allCards) {
      String cardId = card.getCardId();
      renderedCal.setTimeInMillis(card.getLastRendered());
      // Should not be possible...
      if (now.getTimeInMillis() < renderedCal.getTimeInMillis()) {
        sLogger.error("Card " + cardId + " was last rendered in the future! "
            + "Skipping auto-refresh logic for this card.");
        continue;
      }

      boolean scheduleRendering = false;

      int lastRenderedYear = renderedCal.get(Calendar.YEAR);
      int year = now.get(Calendar.YEAR);
      // Needed because the same day, week or month number recurs each year; for example, day 40 of
      // last year and day 40 of this year differ only in the year.
      boolean yearsMatch = lastRenderedYear == year;

      String refreshInterval = card.getRefreshInterval();
      switch (refreshInterval) {
        case "Daily":
          int lastRenderedDayOfYear = renderedCal.get(Calendar.DAY_OF_YEAR);
          int dayOfYear = now.get(Calendar.DAY_OF_YEAR);
          // Example: last rendered on 31 December and now 1 January gives different day numbers,
          // so the card is queued.
          scheduleRendering = lastRenderedDayOfYear != dayOfYear || !yearsMatch;
          break;
        case "Weekly":
          int lastRenderedWeekOfYear = renderedCal.get(Calendar.WEEK_OF_YEAR);
          int weekOfYear = now.get(Calendar.WEEK_OF_YEAR);
          scheduleRendering = lastRenderedWeekOfYear != weekOfYear || !yearsMatch;
          break;
        case "Monthly":
          int lastRenderedMonth = renderedCal.get(Calendar.MONTH);
          int month = now.get(Calendar.MONTH);
          scheduleRendering = lastRenderedMonth != month || !yearsMatch;
          break;
        case "Yearly":
          scheduleRendering = !yearsMatch;
          break;
        case "Never":
        default:
          break;
      }

      if (scheduleRendering) {
        sLogger.info("Prepending card " + cardId + " to queue for refresh");
        ModelHelper.addEntryToRenderingQueue(
            new RenderingQueueEntry(cardId, card.getCardTypeId(), "changed", 1, -1));
      }
    }
  }

  /**
   * Each zip becomes queue entries by change kind, with priority 2 for deleted, 3 for added, 4 for
   * changed and 5 for other. Deleted card types lose their data files at once and get no entry.
   */
  private void processOldestZip() {
    sLogger.debug("Processing oldest zip...");
    if (FileSystemUtils.extractOldestZip("DECK_ZIP")) {
      sLogger.debug("Done extracting zip. Updating queue...");
      HashMap<JsonUtils.ZipStatus,
          ArrayList<RenderingQueueCardObject>> cardObjectsByZipState =
          JsonUtils.extractDeckChanges();
      // A change kind missing from the result map counts as an empty list, so the loops below need
      // no null checks.
      ArrayList<RenderingQueueCardObject> deletedTypes =
          nonNullList(cardObjectsByZipState.get(JsonUtils.ZipStatus.DELETED_TYPE));
      ArrayList<RenderingQueueCardObject> deletedJson =
          nonNullList(cardObjectsByZipState.get(JsonUtils.ZipStatus.DELETED));
      ArrayList<RenderingQueueCardObject> addedJson =
          nonNullList(cardObjectsByZipState.get(JsonUtils.ZipStatus.ADDED));
      ArrayList<RenderingQueueCardObject> changedJson =
          nonNullList(cardObjectsByZipState.get(JsonUtils.ZipStatus.CHANGED));
      ArrayList<RenderingQueueCardObject> otherJson =
          nonNullList(cardObjectsByZipState.get(JsonUtils.ZipStatus.OTHER));
      for (RenderingQueueCardObject co : deletedTypes) {
        FileSystemUtils.deleteCardTypeDataFiles(co.getCardTypeId());
      }
      for (RenderingQueueCardObject co : deletedJson) {
        addCardObjectToRenderingQueue(co, "deleted", 2);
      }
      for (RenderingQueueCardObject co : addedJson) {
        addCardObjectToRenderingQueue(co, "added", 3);
      }
      for (RenderingQueueCardObject co : changedJson) {
        addCardObjectToRenderingQueue(co, "changed", 4);
      }
      for (RenderingQueueCardObject co : otherJson) {
        addCardObjectToRenderingQueue(co, "other", 5);
      }
      // Ids of every kind are collected, deleted ones included, so the end-of-queue pass does not
      // delete them a second time.
      if (mIsFullDeckDownload) {
        addZipCardIds(deletedTypes);
        addZipCardIds(deletedJson);
        addZipCardIds(addedJson);
        addZipCardIds(changedJson);
        addZipCardIds(otherJson);
      }
    } else {
      // A failed extraction only logs here; the while loop in updateQueue calls again while
      // zipsPending reports zips.
      sLogger.warn("Zip extraction failed. Skipping this zip.");
    }
  }

  /**
   * Copies the card object's id, type and group index into a new entry with the given status and
   * priority.
   */
  private static void addCardObjectToRenderingQueue(RenderingQueueCardObject co, String status, int priority) {
    RenderingQueueEntry entry =
        new RenderingQueueEntry(
            co.getCardId(), co.getCardTypeId(), status, priority, co.getIndexInGroup());
    ModelHelper.addEntryToRenderingQueue(entry);
  }

  private static <T> ArrayList<T> nonNullList(ArrayList<T> list) {
    if (list == null) return new ArrayList<>();
    return list;
  }

  private void addZipCardIds(ArrayList<RenderingQueueCardObject> cardObjects) {
    for (RenderingQueueCardObject co : cardObjects) mZipCardIds.add(co.getCardId());
  }

  /**
   * Only keys with the "global." prefix are stored, each value taken as its string form. A parse
   * error logs and stores nothing, since parsing finishes before the loop starts.
   */
  private void addGlobalParameters(String globalParameters) {
    try {
      JSONObject json = new JSONObject(globalParameters);
      // A raw iterator; the cast below holds because JSONObject keys are strings.
      Iterator keys = json.keys();
      while (keys.hasNext()) {
        String key = (String) keys.next();
        if (key.startsWith("global.")) {
          String value = json.optString(key);
          mGlobalParametersRepo.insertGlobalParameter(key, value);
        }
      }
    } catch (JSONException ex) {
      String trace = "JSONException while parsing global parameters";
      sLogger.error(trace);
    }
  }
}
