package com.sap.content2go.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.encryption.EncryptedImageFile;
import com.sap.content2go.layout.ViewCalculator;
import com.sap.content2go.model.entities.Card;
import com.sap.content2go.model.json.CardAttributesJson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helper for the app's private files directory. init must run before any other method,
 * since the directory fields start as null.
 */
public class FileSystemUtils {
    private static final Logger sLogger = LoggerFactory.getLogger(FileSystemUtils.class);

    private static File sFilesDirectory;
    private static File sImagesDirectory;
    private static File sCardAttributesDirectory;
    private static File sCardInstancesDirectory;
    private static File sCardTypesDirectory;
    private static File sWidgetsDirectory;
    private static File sWidgetThumbnailsDirectory;
    private static AssetManager sAssetManager;
    private static String sDefaultPlaceholderCardImagePath;
    private static String sLocalizedPlaceholderCardImagePath;
    private static File sPlaceholderCardImageFile;

    private static final String DECK_ZIP_NAME = "cards";
    private static final String NEWS_ZIP_NAME = "news";
    private static final String DEMO_FILES_PATH = "www/demofiles";
    private static final String USER_LOCATIONS_NAME = "user_defined_locations";
    private static final String USER_TIMESTAMPS_NAME = "user_defined_timestamps";
    private static final String OAUTH2_TOKEN_FILENAME = "oauth2_token";
    private static final String OAUTH2_TOKEN_IV_FILENAME = "oauth2_token_iv";

    public static void init(Context context) {
        if (sFilesDirectory == null || sImagesDirectory == null) {
            sFilesDirectory = context.getFilesDir();
            sImagesDirectory = new File(sFilesDirectory, "/images/");
            sCardAttributesDirectory = new File(sFilesDirectory, "/local_actions/");
            sCardInstancesDirectory = new File(sFilesDirectory, "/cards/instances/");
            sCardTypesDirectory = new File(sFilesDirectory, "/cards/types/");
            sWidgetsDirectory = new File(sFilesDirectory, "/widgets/");

            // mkdir returns false when the directory already exists, so on later launches the
            // thumbnails folder is not created here and saveWidgetThumbnail creates it when it
            // first runs.
            sWidgetThumbnailsDirectory = new File(sWidgetsDirectory, "/thumbnails/");
            if (sWidgetsDirectory.mkdir()) {
                sWidgetThumbnailsDirectory.mkdir();
            }

            sAssetManager = context.getAssets();
            sDefaultPlaceholderCardImagePath = "placeholdercards/placeholder_card.png";
            // e.g. language "de" gives "placeholdercards/placeholder_card_de.png".
            sLocalizedPlaceholderCardImagePath =
                    "placeholdercards/placeholder_card_"
                            + Locale.getDefault().getLanguage()
                            + ".png";

            File htmlFileDirectory = context.getCacheDir();
            sPlaceholderCardImageFile = new File(htmlFileDirectory, sLocalizedPlaceholderCardImagePath);
        }
    }

    /**
     * Expects names of the form "<cardId>_<aspect>_<millis>_front.png". The ID is everything
     * before the first underscore, e.g. "abc_0.75_123_front.png" gives "abc", so an ID must
     * contain no underscore to come back whole.
     */
    static ArrayList<String> getCardIdsFromImageFiles() {
        ArrayList<String> cardIds = new ArrayList<>();

        String[] list = sImagesDirectory.list();
        if (list != null) {
            for (String fileName : list) {
                String fileNameWithoutExtension = FilenameUtils.removeExtension(fileName);
                if (fileNameWithoutExtension.endsWith("_front")) {
                    String[] parts = fileNameWithoutExtension.split("_");
                    String cardId = parts[0];
                    cardIds.add(cardId);
                }
            }
        }

        return cardIds;
    }

    /**
     * Gets the image file on disk for the given card.
     *
     * @param cardID The ID of the card that is being retrieved.
     * @param back   whether this is the front or the back of the card
     * @return the matching image file, or null if none is found
     */
    public static File getCardImageFile(String cardID, boolean back) {
        // iterate over all of the files in images looking for ones whose file name starts with the card ID
        File[] cardFiles = sImagesDirectory.listFiles();

        if (cardFiles != null) {
            for (File curFile : cardFiles) {
                String curFileName = curFile.getName();
                boolean cardFileHasId = curFileName.startsWith(cardID);
                String fileNameWithoutExtension = FilenameUtils.removeExtension(curFileName);
                boolean fileIsBackCard = fileNameWithoutExtension.endsWith("_back");

                if (cardFileHasId) {
                    // Any matching file whose name does not end in "_back" counts as the front.
                    if ((back && fileIsBackCard) || (!back && !fileIsBackCard)) {
                        return curFile;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the image file for the placeholder card. If it can't find a localized version, it returns the
     * default placeholder card image file.
     */
    public static File getPlaceholderCardImageFile() {
        // Copies the asset into the cache file on every call, overwriting the previous copy. A
        // missing asset for the current language throws IOException and falls back to the default
        // image.
        try {
            FileUtils.copyInputStreamToFile(
                    sAssetManager.open(sLocalizedPlaceholderCardImagePath),
                    sPlaceholderCardImageFile);
            return sPlaceholderCardImageFile;
        } catch (IOException e) {
            sLogger.warn("Unable to fetch localized placeholder card image file. Getting default placeholder card image file");
            return getDefaultPlaceholderCardImageFile();
        }
    }

    /**
     * Gets the default (non-localized) placeholder card image file.
     */
    private static File getDefaultPlaceholderCardImageFile() {
        try {
            FileUtils.copyInputStreamToFile(
                    sAssetManager.open(sDefaultPlaceholderCardImagePath),
                    sPlaceholderCardImageFile);
            return sPlaceholderCardImageFile;
        } catch (IOException e) {
            sLogger.error("Error while fetching default placeholder card image file");

            // Null when neither asset could be copied.
            return null;
        }
    }

    public static void saveEncryptedImageData(
            final byte[] encodedObject,
            double aspectRatio,
            final String cardId,
            boolean isBack) {

        boolean directoryExists = sImagesDirectory.exists();
        // mkdir creates only the last level, so the files directory must already exist.
        if (!directoryExists && !sImagesDirectory.mkdir()) {
            // Failed to make directory, no use in continuing
            sLogger.error("Failed to create directory structure for card images");
            return;
        }
        String aspectRatioString = Double.toString(aspectRatio);
        String currentTimeMillis = String.valueOf(System.currentTimeMillis());
        String side = isBack ? "back" : "front";
        // e.g. card "abc", ratio 0.75, front gives "abc_0.75_<millis>_front.png". The timestamp
        // makes each save a new file instead of overwriting an earlier one for the same side.
        String imageFileName = cardId + "_" + aspectRatioString + "_" + currentTimeMillis + "_" + side + ".png";
        File imageFile = new File(sImagesDirectory, imageFileName);

        FileOutputStream outputStream = null;
        sLogger.debug("Writing encrypted card-image data to disk. Card ID: {}. Side: {}", cardId, side);
        try {
            outputStream = new FileOutputStream(imageFile);
            // Write errors are only logged, and the caller is not told.
            outputStream.write(encodedObject);
        } catch (IOException e) {
            sLogger.error("IOException while saving card image");
        } finally {
            safeClose(outputStream);
        }
    }

    /**
     * This method deletes the front and back image files of a card from the file system.
     *
     * @param cardId the card for its image file should be deleted
     */
    static void deleteCardImageFiles(String cardId) {
        File frontFile = getCardImageFile(cardId, false);

        if (frontFile != null && frontFile.delete()) {
            sLogger.debug("Deleted front image file for card ID " + cardId);
        } else {
            sLogger.warn("Failed to delete front image file for card ID " + cardId);
        }

        File backFile = getCardImageFile(cardId, true);
        if (backFile != null && backFile.delete()) {
            sLogger.debug("Deleted back image file for card ID " + cardId);
        } else {
            sLogger.warn("Failed to delete back image file for card ID " + cardId);
        }
    }

    /**
     * This method deletes all card images files from the file system.
     */
    static void deleteAllCardImageFiles() {
        // Deletes the images directory itself through its parent and name.
        File imageDirectory = sImagesDirectory.getParentFile();
        deleteDirectory(imageDirectory, sImagesDirectory.getName());
    }

    /**
     * This method decrypts the front images of cards whose widget thumbnails are not saved yet
     * and stores them as thumbnail files on the file system.
     */
    public static void decryptAndSaveWidgetThumbnails() {
        // The secure store is checked per card because decryption needs it open. Cards skipped
        // here stay unsaved for a later call.
        ModelHelper.getWidgetThumbnailsNotSavedCards(cards -> {
            for (Card card : cards) {
                if (card != null) {
                    File file = getCardImageFile(card.getCardId(), false);
                    if (file != null && ModelHelper.isSecureStoreOpen()) {
                        EncryptedImageFile encryptedImageFile = new EncryptedImageFile(file);
                        byte[] imageData = encryptedImageFile.getDecryptedImageData();
                        if (imageData != null) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                            saveWidgetThumbnail(bitmap, card);
                        }
                    }
                }
            }
        });
    }

    public static void saveWidgetThumbnail(Bitmap cardBitmap, Card card) {
        boolean thumbnailsDirectoryExists = sWidgetsDirectory.exists();
        if (!thumbnailsDirectoryExists && !sWidgetsDirectory.mkdir()) {
            sLogger.error("Failed to create widgets directory. Skipping saving widget thumbnails");
            return;
        }

        if (sWidgetThumbnailsDirectory == null) {
            sWidgetThumbnailsDirectory = new File(sWidgetsDirectory, "/thumbnails/");
        }

        thumbnailsDirectoryExists = sWidgetThumbnailsDirectory.exists();
        if (!thumbnailsDirectoryExists && !sWidgetThumbnailsDirectory.mkdir()) {
            sLogger.error("Failed to create widgets thumbnails directory. Skipping saving widget thumbnails");
            return;
        }

        String cardId = card.getCardId();
        String widgetThumbnailName = cardId + ".png";
        File thumbnailImageFile = new File(sWidgetThumbnailsDirectory, widgetThumbnailName);

        int cardWidgetWidth = ViewCalculator.getCardWidth();
        int cardWidgetHeightFront = ViewCalculator.getCardFrontHeight();
        // The thumbnail is the top-left region cropped to the card size, not scaled. A 800x1200
        // bitmap with a 600x900 card gives the top-left 600x900. Sizes are clamped so the region
        // never exceeds the bitmap.
        int width = cardWidgetWidth > cardBitmap.getWidth() ? cardBitmap.getWidth() : cardWidgetWidth;
        int height = cardWidgetHeightFront > cardBitmap.getHeight() ? cardBitmap.getHeight() : cardWidgetHeightFront;
        Bitmap resizedBitmap = Bitmap.createBitmap(cardBitmap, 0, 0, width, height);

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(thumbnailImageFile);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            sLogger.debug("Saved widget thumbnail for cardId: " + cardId);
            ModelHelper.updateCardWidgetThumbnailSaved(card, true);
        } catch (IOException e) {
            sLogger.error("IOException while saving widget thumbnail image");
            ModelHelper.updateCardWidgetThumbnailSaved(card, false);
        } finally {
            safeClose(outputStream);
        }
    }

    public static File getWidgetThumbnail(String cardId) {
        // The match is exact on the name without extension, so "abc" does not match "abcd.png".
        if (sWidgetThumbnailsDirectory != null && sWidgetThumbnailsDirectory.exists()) {
            // iterate over all of the files in thumbnails looking for one that is matching with
            // the card_id in their extension-less file name
            File[] cardFiles = sWidgetThumbnailsDirectory.listFiles();
            if (cardFiles == null) {
                return null;
            }
            for (File curFile : cardFiles) {
                final String fileName = curFile.getName();
                if (FilenameUtils.removeExtension(fileName).equals(cardId)) {
                    return curFile;
                }
            }
        }

        return null;
    }

    /**
     * This method deletes a widget thumbnail image file from the file system
     *
     * @param cardId the card for its image file should be deleted
     */
    static void deleteWidgetThumbnail(String cardId) {
        File file = getWidgetThumbnail(cardId);

        if (file != null && file.delete()) {
            sLogger.debug("Deleted widget thumbnail file for card ID " + cardId);
        } else {
            sLogger.warn("Failed to delete widget thumbnail file for card ID " + cardId);
        }
    }

    /**
     * This method deletes the thumbnail directory from the file system.
     */
    public static void deleteAllWidgetThumbnails() {
        if (sWidgetThumbnailsDirectory != null && sWidgetThumbnailsDirectory.exists()) {
            sLogger.debug("Deleting card widget thumbnail files");

            File widgetsDirectory = sWidgetThumbnailsDirectory.getParentFile();
            deleteDirectory(widgetsDirectory, sWidgetThumbnailsDirectory.getName());
        }
    }

    /**
     * Saves a zip in bufferedsource form to disk.
     *
     * @param bufferedSource the zip in bufferedsource form
     * @param zipTypeString  the zip type as a string
     */
    static void downloadZip(BufferedSource bufferedSource, String zipTypeString) {
        BufferedSink bufferedSink = null;
        // The destination gets a fresh "<name>_<millis>.zip" name, so a download never
        // overwrites a pending zip.
        File destination = getZipDestination(zipTypeString);
        try {
            bufferedSink = Okio.buffer(Okio.sink(destination));
            bufferedSink.writeAll(bufferedSource);
            bufferedSink.close();
        } catch (IOException e) {
            sLogger.error("IOException while downloading zip");
            safeClose(bufferedSink);
            if (destination.exists() && !destination.delete()) {
                sLogger.warn("Failed to delete partial zip!");
            }
        }
    }

    /**
     * Gets the associated demo zip and copies it into the proper directory. Necessary because if
     * the app is in demo mode there won't be an actual download of zips, so we have to move files
     * from the assets folder to files.
     * <p>
     * If the cardTypeID is null, that means we're getting the main demo zip.
     *
     * @param cardTypeID used to get the demo zip for the subscription; the demo zip's file name
     *                   starts with it
     * @param callback   the callback that is notified of success or failure
     */
    static void copyDemoZip(final String cardTypeID, final Callback callback) {
        // Runs on the disk thread, and the callback is called from that thread.
        AppExecutors.doOnDiskThread(() -> {
            InputStream inputStream = null;
            if (cardTypeID == null) {
                // if the cardTypeID is null, we're getting the main demo zip. It is only copied
                // if no deck folder or deck zip exists yet
                for (String curChild : sFilesDirectory.list()) {
                    if (curChild.startsWith(DECK_ZIP_NAME)) {
                        sLogger.debug("Skipping deck \"download\" in demo mode because we've already \"downloaded\" it");
                        callback.onFailure();
                        return;
                    }
                }

                try {
                    inputStream = sAssetManager.open(DEMO_FILES_PATH + "/main.zip");
                } catch (IOException e) {
                    sLogger.error("IOException opening main demo zip from assets folder");
                    callback.onFailure();
                    return;
                }
            } else {
                // look through the files in www/demofiles/ for the one starting with the card type ID
                String[] demoFiles;
                try {
                    demoFiles = sAssetManager.list(DEMO_FILES_PATH);
                } catch (IOException e) {
                    sLogger.error("IOException while listing demo files");
                    callback.onFailure();
                    return;
                }

                if (demoFiles != null) {
                    for (String curFile : demoFiles) {
                        // The first listed asset whose name starts with the card type ID is used.
                        if (curFile.startsWith(cardTypeID)) {
                            try {
                                inputStream = sAssetManager.open(DEMO_FILES_PATH + "/" + curFile);
                                break;
                            } catch (IOException e) {
                                sLogger.error("IOException opening demo subscription zip from assets folder");
                                callback.onFailure();
                                return;
                            }
                        }
                    }
                }
            }

            if (inputStream == null) {
                // the demo zip associated with the card type ID couldn't be found
                sLogger.error("Could not find demo zip for subscription with card type ID " + cardTypeID);
                callback.onFailure();
                return;
            }

            // Main and subscription demo zips are both stored under the deck zip name, e.g.
            // files/cards_123456.zip, so extractOldestZip("DECK_ZIP") picks them up in copy order.
            File outputFile = getZipDestination("DECK_ZIP");
            try {
                FileUtils.copyInputStreamToFile(inputStream, outputFile);
                // The copy reports no result string, only success.
                callback.onSuccess(null);
            } catch (IOException e) {
                sLogger.error("IOException while copying demo zip from assets directory to files directory");
                callback.onFailure();
            }
        });
    }

    /**
     * Create the full path to where a zip should be downloaded to based on its type
     *
     * @param zipTypeString the type of zip it is as a string
     * @return the full destination based on type, including the zip name
     */
    private static File getZipDestination(String zipTypeString) {
        String zipName = getZipName(zipTypeString);
        File destination = getZipDirectory(zipTypeString);

        String fileName = zipName + "_" + System.currentTimeMillis() + ".zip";
        return new File(destination, fileName);
    }

    /**
     * Extracts the zip with the smallest timestamp among "<name>_<millis>.zip" files into "<zip
     * directory>/<name>", e.g. files/cards or widgets/news. The zip is deleted after the attempt
     * whether or not extraction worked, so repeated calls move on to the next-oldest zip and a
     * failed zip is never retried. Returns true only when a zip was extracted.
     */
    public static boolean extractOldestZip(String zipTypeString) {
        String zipName = getZipName(zipTypeString);
        File zipDirectory = getZipDirectory(zipTypeString);
        File[] allFiles = zipDirectory.listFiles();
        File oldestZip = null;

        // Set initial oldest zip to the max value
        long oldestZipTimeStamp = Long.MAX_VALUE;
        File zipFile;
        File extractionDir = new File(zipDirectory.getPath() + File.separator + zipName);

        // Loop through all of the files stored inside the zip directory
        for (File file : allFiles) {
            if (FilenameUtils.getExtension(file.getName()).equals("zip")) {
                String fileNameWithoutExtension = FilenameUtils.removeExtension(file.getName());
                String[] separatedFileName = fileNameWithoutExtension.split("_");

                // Only names with exactly one underscore count, e.g. "cards_123456.zip".
                if (separatedFileName.length == 2) {
                    String fileType = separatedFileName[0];
                    String timeStamp = separatedFileName[1];

                    // The timestamp is parsed before the type is compared, so any two-part .zip
                    // name in this directory must have a numeric second part or parseLong throws.
                    long fileTimeStamp = Long.parseLong(timeStamp);
                    if (fileType.equals(zipName)) {
                        if (fileTimeStamp < oldestZipTimeStamp) {
                            oldestZipTimeStamp = fileTimeStamp;
                            oldestZip = file;
                        }
                    }
                }
            }
        }

        if (oldestZip == null) {
            return false;
        }

        zipFile = oldestZip;
        if (extractZip(zipFile, extractionDir)) {
            // Deleting the extracted zip is what lets zipsPending report false once all zips are
            // done.
            if (!zipFile.delete()) {
                sLogger.warn("Failed to delete zip after extraction!");
            }
            return true;
        }

        sLogger.error("Got error while extracting zip. Deleting zip...");
        if (!zipFile.delete()) {
            sLogger.warn("Failed to delete zip!");
        }

        return false;
    }

    /**
     * Check if there are any zips matching the requested deck to be unzipped
     *
     * @param zipTypeString provided zip type
     * @return whether there are deck zips available to be unzipped
     */
    public static boolean zipsPending(String zipTypeString) {
        String zipName = getZipName(zipTypeString);
        File zipDirectory = getZipDirectory(zipTypeString);
        File[] allFiles = zipDirectory.listFiles();

        if (allFiles == null) {
            return false;
        }

        for (File file : allFiles) {
            if (FilenameUtils.getExtension(file.getName()).equals("zip")) {
                String fileNameWithoutExtension = FilenameUtils.removeExtension(file.getName());
                String[] separatedFileName = fileNameWithoutExtension.split("_");

                if (separatedFileName.length == 2) {
                    String fileType = separatedFileName[0];
                    if (fileType.equals(zipName)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static String getCardManifestContents(String cardInstanceID) {
        String jsonFilesPath = sFilesDirectory.getPath() + "/cards/instances/" + cardInstanceID + "/";

        File jsonFile = new File(jsonFilesPath + "cardManifest.json");
        return readFileContents(jsonFile);
    }

    public static String getCardTypeManifestContents(String cardTypeID) {
        String jsonFilesPath = sFilesDirectory.getPath() + "/cards/types/" + cardTypeID + "/";

        File jsonFile = new File(jsonFilesPath + "cardTypeManifest.json");
        return readFileContents(jsonFile);
    }

    static String getNewsManifestContents() {
        if (!sWidgetsDirectory.exists()) {
            return null;
        }

        String newsManifestFilesPath = sWidgetsDirectory.getPath() + "/" + NEWS_ZIP_NAME + "/";

        File jsonFile = new File(newsManifestFilesPath + "newsManifest.json");
        return readFileContents(jsonFile);
    }

    public static String getCbsConfiguration(Context context) {
        InputStream inputStream;
        try {
            inputStream = context.getAssets().open("cbs_registration.json");
        } catch (IOException e) {
            sLogger.error("IOException while trying to get cbs configuration");
            return null;
        }

        return readInput(inputStream);
    }

    /**
     * Read in the contents of a file
     *
     * @param file the File whose contents should be read
     * @return the contents of the file, as well newline characters
     */
    public static String readFileContents(File file) {
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            sLogger.error("FileNotFoundException while trying to read file contents");
            return null;
        }

        return readInput(inputStream);
    }

    /**
     * Reads the input of a data stream given as an InputStream
     *
     * @param inputStream the stream of data to be read in
     * @return a string containing the entire data stream with newline characters
     */
    private static String readInput(InputStream inputStream) {
        BufferedReader reader = null;
        try {
            // Uses the platform default charset.
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);

            StringBuilder out = new StringBuilder();
            String line;
            // readLine drops "\n" and "\r\n". Every line, including the last, gets "\n" back, so
            // "a\r\nb" becomes "a\nb\n".
            while ((line = reader.readLine()) != null) {
                out.append(line).append("\n");
            }

            return out.toString();
        } catch (IOException e) {
            sLogger.error("IOException while reading input stream");
            return null;
        } finally {
            // Closing the reader also closes the stream passed in, so callers must not reuse it.
            safeClose(reader);
        }
    }

    /**
     * An empty or unreadable file yields null. The array size comes from file.length() cast to
     * int, and a single read call fills it.
     */
    public static byte[] readFileBytes(File file) {
        FileInputStream fileInputStream = null;

        try {
            int fileSize = (int) file.length();
            byte[] contents = new byte[fileSize];
            fileInputStream = new FileInputStream(file);
            int numberOfBytesRead = fileInputStream.read(contents);
            if (numberOfBytesRead > 0 && fileSize > 0) {
                return contents;
            }
        } catch (IOException e) {
            sLogger.error("IOException while reading file as byte[]");
        } finally {
            safeClose(fileInputStream);
        }
        return null;
    }

    /**
     * Read in the contents of an OData file
     *
     * @param cardInstance the instance ID of the card whose data is being requested
     * @param dataPath     the path of the data relative to the card instance directory
     * @return the contents of the file as bytes
     */
    public static byte[] readODataBytes(String cardInstance, String dataPath) {
        String jsonFilesPath = sFilesDirectory.getPath() + "/cards/instances/" + cardInstance + "/" + dataPath;
        File jsonFile = new File(jsonFilesPath);
        if (!isInCardInstanceDirectory(jsonFile, cardInstance)) {
            sLogger.error("OData file path is outside of the card instance directory");
            return null;
        }
        return readFileBytes(jsonFile);
    }

    /**
     * Read in the contents of an OData file
     *
     * @param cardInstance the instance ID of the card whose data is being requested
     * @param dataPath     the path of the data relative to the card instance directory
     * @return the contents of the file, as well as newline characters
     */
    public static String readODataString(String cardInstance, String dataPath) {
        String jsonFilesPath = sFilesDirectory.getPath() + "/cards/instances/" + cardInstance + "/" + dataPath;
        File jsonFile = new File(jsonFilesPath);
        if (!isInCardInstanceDirectory(jsonFile, cardInstance)) {
            sLogger.error("OData file path is outside of the card instance directory");
            return null;
        }
        return readFileContents(jsonFile);
    }

    /**
     * Only the first call sets the paths; later calls keep them, so every other method needs this
     * to have run once. Locale is read only then, so a later language change keeps the old
     * localized placeholder path.
     */
    private static boolean isInCardInstanceDirectory(File file, String cardInstance) {
        File instanceDirectory = new File(sFilesDirectory.getPath() + "/cards/instances/" + cardInstance);
        File instancesDirectory = new File(sFilesDirectory.getPath() + "/cards/instances");
        return isInsideDirectory(instanceDirectory, instancesDirectory)
                && isInsideDirectory(file, instanceDirectory);
    }

    private static boolean isInsideDirectory(File file, File directory) {
        try {
            String filePath = file.getCanonicalPath();
            String directoryPath = directory.getCanonicalPath();
            // The separator is appended so a sibling that shares a prefix does not pass, e.g.
            // ".../abcd/file" is not inside ".../abc". A path equal to the directory itself is
            // rejected too.
            return filePath.startsWith(directoryPath + File.separator);
        } catch (IOException e) {
            // A path that cannot be canonicalized is treated as outside.
            return false;
        }
    }

    /**
     * Reads in the contents of an encrypted parameter file
     *
     * @param cardInstance the instance ID of the card whose data is being requested
     * @return the loaded byte data as a byte[]
     */
    public static byte[] readParameterFileBytes(String cardInstance) {
        String jsonFilesPath = sFilesDirectory.getPath() + "/cards/instances/" + cardInstance + "/parameterManifest.json.enc";
        return readFileBytes(new File(jsonFilesPath));
    }

    /**
     * Reads the contents of an unencrypted parameter file
     *
     * @param cardInstance the instance ID of the card whose data is being requested
     * @return the loaded byte data as a byte[]
     */
    public static byte[] readParameterUnencodedFileBytes(String cardInstance) {
        String jsonFilesPath = sFilesDirectory.getPath() + "/cards/instances/" + cardInstance + "/parameterManifest.json";
        return readFileBytes(new File(jsonFilesPath));
    }

    public static String readZipManifest() {
        String jsonFilesPath = sFilesDirectory.getPath() + "/cards/zipManifest.json";
        File jsonFile = new File(jsonFilesPath);
        return readFileContents(jsonFile);
    }

    public static void safeClose(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                sLogger.error("IOException while closing Closeable");
            }
        }
    }

    /**
     * Write to the specified file, overwriting anything that was previously there.
     *
     * @param filePath the name of the file where the data should be written
     * @param data     the data that should be written to the file
     */
    public static void writeFileContents(String filePath, String data) throws FileNotFoundException {
        // The file is created or truncated. println adds a line separator after the data.
        // PrintWriter records write errors instead of throwing, so only a failure to open surfaces
        // as FileNotFoundException. Parent directories must already exist.
        PrintWriter out = new PrintWriter(sFilesDirectory + "/" + filePath);
        out.println(data);
        out.close();
    }

    /**
     * Get the file at the root directory. This doesn't open the file, so it can also be used to get
     * a new file.
     *
     * @param name the name of the file
     * @return File representing the file at the root directory
     */
    public static File getFileAtRootFilesDirectory(String name) {
        // An empty name would make the path resolve to the files directory itself.
        if (name.isEmpty()) {
            return null;
        }
        return new File(sFilesDirectory + "/" + name);
    }


    /**
     * Gets the specified news image File for the news widget
     *
     * @param fileName the image file name to get
     * @return newsImageFile
     */
    public static File getNewsWidgetImage(String fileName) {
        File newsImageFile;

        // In demo mode news images are read from the card instances directory instead of
        // widgets/news.
        if (ModelHelper.isInDemoMode()) {
            if (!sCardInstancesDirectory.exists()) {
                return null;
            }
            newsImageFile = new File(sCardInstancesDirectory + "/" + fileName);
        } else {
            if (!sWidgetsDirectory.exists()) {
                return null;
            }
            newsImageFile = new File(sWidgetsDirectory + "/" + NEWS_ZIP_NAME + "/" + fileName);
        }

        return newsImageFile;
    }

    public static File getOauthTokenFile(String uniqueHost) {
        return new File(sFilesDirectory + "/" + OAUTH2_TOKEN_FILENAME + '_' + uniqueHost);
    }

    public static File getOauthTokeIvFile(String uniqueHost) {
        return new File(sFilesDirectory + "/" + OAUTH2_TOKEN_IV_FILENAME + '_' + uniqueHost);
    }

    public static void deleteAllOauthTokenFiles() {
        if (sFilesDirectory == null) {
            return;
        }
        File[] listFiles = sFilesDirectory.listFiles();
        for(File file : listFiles){
            String curName = file.getName();
            // The "oauth2_token" prefix also matches the IV files, so token and IV files for every
            // host are removed.
            if(curName.startsWith(OAUTH2_TOKEN_IV_FILENAME) || curName.startsWith(OAUTH2_TOKEN_FILENAME)){
                if(!file.delete()){
                    sLogger.warn("Failed to delete oauth token file");
                }
            }
        }
    }

    /**
     * Simple method to get the zip type
     *
     * @param zipTypeString the type of zip, as a string
     * @return just the name of the zip
     */
    private static String getZipName(String zipTypeString) {
        // Any string other than "NEWS_ZIP", including unknown ones, is treated as the deck zip.
        if (zipTypeString.equals("NEWS_ZIP")) {
            return NEWS_ZIP_NAME;
        } else {
            return DECK_ZIP_NAME;
        }
    }

    /**
     * Resolves zip files based on their type
     *
     * @param zipTypeString the given zip type ("NEWS_ZIP" or "DECK_ZIP")
     * @return a File of the directory that contains corresponding zips
     */
    private static File getZipDirectory(String zipTypeString) {
        if (zipTypeString.equals("NEWS_ZIP")) {
            if (!sWidgetsDirectory.exists()) {
                // The mkdir result is ignored. A failure shows up later when files are written
                // there.
                sWidgetsDirectory.mkdir();
            }

            return sWidgetsDirectory;
        } else {
            return sFilesDirectory;
        }
    }

    public static void saveEncryptedCardAttributesFile(
            final byte[] encodedObject,
            String cardId,
            String id,
            final CardAttributesJson.Callback callback) {
        if (!sCardAttributesDirectory.exists() && !sCardAttributesDirectory.mkdir()) {
            sLogger.error(
                    "Failed to create card attributes directory. " +
                            "Skipping saving card attributes of card " + cardId);
            return;
        }

        String attributesFileName =
                cardId + "_" + id + ".json";
        File attributeJsonFile = new File(sCardAttributesDirectory, attributesFileName);

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(attributeJsonFile);
            outputStream.write(encodedObject);
        } catch (IOException e) {
            sLogger.error("IOException while saving attributes json file");
        } finally {
            safeClose(outputStream);
            // Called on success and on write failure, but not when the directory could not be
            // created, because that path returns before the try.
            callback.onComplete();
        }
    }

    /**
     * Returns null when the directory cannot be listed, and an empty list when nothing matches.
     * Matching is by name prefix, as in "<cardId>_<id>.json".
     */
    public static List<File> getEncryptedCardAttributesFiles(String cardId) {
        File[] attributeFiles = sCardAttributesDirectory.listFiles();
        List<File> matchedFiles = new ArrayList<>();
        if (attributeFiles != null) {
            for (File curFile : attributeFiles) {
                if (curFile.getName().startsWith(cardId)) {
                    matchedFiles.add(curFile);
                }
            }
        } else {
            return null;
        }
        return matchedFiles;
    }

    /**
     * This method deletes a card attribute file with the given cardId
     *
     * @param cardId the cardId of the card whose attributes should be deleted
     */
    static void deleteCardAttributeFiles(String cardId) {
        List<File> attributeFiles = getEncryptedCardAttributesFiles(cardId);
        if (attributeFiles != null) {
            for (File curFile : attributeFiles) {
                if (!curFile.delete()) {
                    sLogger.warn("Could not delete attributes json file for card ID " + cardId);
                }
            }
        }
    }

    /**
     * This method deletes all card attribute files from the file system
     */
    static void deleteAllCardAttributesFiles() {
        File cardAttributesDirectory = sCardAttributesDirectory.getParentFile();
        deleteDirectory(cardAttributesDirectory, sCardAttributesDirectory.getName());
    }

    public static void saveUserDefinedLocations(String jsonString) {
        try {
            writeFileContents(USER_LOCATIONS_NAME, jsonString);
        } catch (FileNotFoundException e) {
            sLogger.error("FileNotFoundException while persisting user-defined locations");
        }
    }

    public static String getUserDefinedLocations() {
        File userDefinedLocations = new File(sFilesDirectory, USER_LOCATIONS_NAME);
        return readFileContents(userDefinedLocations);
    }

    public static void saveUserDefinedTimestamps(String jsonString) {
        try {
            writeFileContents(USER_TIMESTAMPS_NAME, jsonString);
        } catch (FileNotFoundException e) {
            sLogger.error("FileNotFoundException while persisting user-defined timestamps");
        }
    }

    public static String getUserDefinedTimestamps() {
        File userDefinedTimestamps = new File(sFilesDirectory, USER_TIMESTAMPS_NAME);
        return readFileContents(userDefinedTimestamps);
    }

    /**
     * Deletes the specified file and all its subdirectories, if any
     *
     * @param file the file which will contain files to be deleted
     * @return boolean indicating whether deletion was successful
     */
    public static boolean deleteFile(File file) {
        // Keeps deleting after a failure and returns false if any child or the directory itself
        // could not be deleted. Null counts as success.
        boolean success = true;

        if (file != null) {
            if (file.isDirectory()) {
                // delete the children recursively before the directory itself
                String[] children = file.list();
                for (String child : children) {
                    boolean filesDeleted = deleteFile(new File(file, child));
                    // Equivalent to success = success && filesDeleted.
                    if (!filesDeleted || !success) {
                        success = false;
                    }
                }

                if (!file.delete() || !success) {
                    success = false;
                }
            } else {
                success = file.delete();
            }
        }

        return success;
    }

    static void deleteCardInstanceDataFiles(final String cardInstanceId) {
        sLogger.debug("Deleting card-instance data directory: " + cardInstanceId);

        deleteDirectory(sCardInstancesDirectory, cardInstanceId);
    }

    public static void deleteCardTypeDataFiles(final String cardTypeId) {
        sLogger.debug("Deleting card-type data directory: " + cardTypeId);

        deleteDirectory(sCardTypesDirectory, cardTypeId);
    }

    static void deleteNewsWidgetFiles() {
        if (!sWidgetsDirectory.exists()) {
            return;
        }

        File deckTypeDataDir = new File(sWidgetsDirectory, NEWS_ZIP_NAME);

        if (deckTypeDataDir.exists()) {
            sLogger.debug("Deleting news widget files");
            deleteDirectory(sWidgetsDirectory, NEWS_ZIP_NAME);
        }
    }

    static void deleteCardNewsImage(String imageFileName) {
        File file = getNewsWidgetImage(imageFileName);

        if (file != null && file.delete()) {
            sLogger.debug("Deleted news image file");
        }
    }

    static void deleteAllWidgetFiles() {
        if (!sWidgetsDirectory.exists()) {
            return;
        }

        deleteDirectory(sWidgetsDirectory.getParentFile(), sWidgetsDirectory.getName());
    }

    /**
     * Removes the extracted cards folder, then every entry whose name ends in "zip", including
     * pending cards_<millis>.zip downloads. A directory with such a name is deleted only if it is
     * empty.
     */
    static void deleteCardFilesAndZips() {
        // Delete all downloaded card files
        deleteDirectory(sFilesDirectory, DECK_ZIP_NAME);

        // Erase any potential downloaded zips lying around
        for (File file : sFilesDirectory.listFiles()) {
            if (file.getName().endsWith("zip")) {
                if (file.isDirectory()) {
                    sLogger.warn("Trying to delete zip but it's a directory!");
                }

                if (!file.delete()) {
                    sLogger.error("Failed to delete zip file");
                }
            }
        }
    }

    /**
     * A missing directory is only logged, and nothing is thrown.
     */
    private static void deleteDirectory(final File parentDirectory, final String directory) {
        File directoryToDelete = new File(parentDirectory, directory);

        if (directoryToDelete.exists()) {
            deleteFile(directoryToDelete);
        } else {
            sLogger.warn("Could not find directory to delete");
        }
    }

    static void readDemoSubscriptions(final Callback callback) {
        AppExecutors.doOnDiskThread(() -> {
            // get the subscriptions file, which is "subscriptions.json"
            InputStream inputStream;
            try {
                inputStream = sAssetManager.open(DEMO_FILES_PATH + "/" + "subscriptions.json");
            } catch (IOException e) {
                sLogger.error("IOException while reading demo subscriptions");
                callback.onFailure();
                return;
            }

            // readInput closes the asset stream.
            String subscriptionResponse = readInput(inputStream);

            // An empty subscriptions file is reported as failure.
            if (subscriptionResponse != null && !subscriptionResponse.isEmpty()) {
                // success
                callback.onSuccess(subscriptionResponse);
            } else {
                callback.onFailure();
            }
        });
    }

    /**
     * Extracts every entry below zipExtractionDirectory, creating missing directories with mkdirs.
     * It returns false at the first rejected or failing entry, and files already written stay on
     * disk. Existing files with the same names are overwritten. Nothing is removed first.
     */
    private static boolean extractZip(File systemZipFile, File zipExtractionDirectory) {
        ZipInputStream zipInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            zipInputStream =
                    new ZipInputStream(new BufferedInputStream(new FileInputStream(systemZipFile)));

            ZipEntry entry;
            int numberOfBytes;
            // 8 * 1024 = 8192 bytes copied per read.
            byte[] buffer = new byte[8 * 1024];
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File entryDestination = new File(zipExtractionDirectory, entry.getName());
                String path = entryDestination.getCanonicalPath();
                String extractionPath = zipExtractionDirectory.getCanonicalPath();
                // reject entries that would end up outside the extraction directory
                if (!path.equals(extractionPath) && !path.startsWith(extractionPath + File.separator)) {
                    sLogger.error("File path does not match expected zip extraction directory");
                    return false;
                }

                File directory;
                if (entry.isDirectory()) {
                    directory = entryDestination;
                } else {
                    directory = entryDestination.getParentFile();
                }

                if (!directory.isDirectory()) {
                    if (!directory.mkdirs()) {
                        sLogger.error("Failed to create directory while extracting zip.");
                        return false;
                    }
                }

                if (entry.isDirectory()) {
                    continue;
                }

                fileOutputStream = new FileOutputStream(entryDestination);

                while ((numberOfBytes = zipInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, numberOfBytes);
                }
                fileOutputStream.close();
                zipInputStream.closeEntry();
            }
        } catch (IOException e) {
            sLogger.error("Error while extracting zip file");
            return false;
        } finally {
            safeClose(fileOutputStream);
            safeClose(zipInputStream);
        }

        return true;
    }

    /**
     * onSuccess receives the read text, or null when there is nothing to return.
     */
    interface Callback {
        void onSuccess(String result);

        void onFailure();
    }

}
