/*
 * Keeps one rotating set of advertising banners described by JSON. load chooses between the copy
 * in record storage and the bundled resource copy by their "ver" numbers, and saves the bundled
 * copy to storage when it is newer or the only one. loadImage then advances the position through
 * the "content" array, persists it, and decodes that entry's "loc" stream into the image that
 * paint draws. When no stream is found it falls back to a bundled banner resource. update swaps in
 * a newer set, keeping the stored files of unchanged banners and deleting those of the rest.
 */
package deit;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AdManager {
   private static AdManager instance = null;
   /**
    * Parsed ad description: "ver", a "content" array whose entries carry "id", "ver" and "loc",
    * and the saved "curBanner" position; null until load finds a copy.
    */
   public JsonMap banner = null;
   /**
    * Index into "content" of the banner last opened; save stores it as "curBanner" and load reads
    * it back.
    */
   private int bannerIndex = 0;
   private Image image = null;

   public static AdManager getInstance() {
      if (instance == null) {
         instance = new AdManager();
      }

      return instance;
   }

   public final void load() {
      JsonMap rmsBanner = loadJsonFile("rms://ad.json");
      JsonMap resBanner = loadJsonFile("file:///res/ad.json");
      // Only the bundled copy exists, so it is adopted and saved, letting later loads find it in
      // storage.
      if (rmsBanner == null && resBanner != null) {
         this.banner = resBanner;
         this.save();
      } else if (rmsBanner != null && resBanner != null) {
         // A missing "ver" counts as -1 on both sides, so on a tie, including both missing, the
         // storage copy wins.
         if (rmsBanner.optInt("ver", -1) >= resBanner.optInt("ver", -1)) {
            this.banner = rmsBanner;
            GameScreen.getInstance().logDebug("load ad form rms");
         } else {
            this.banner = resBanner;
            this.save();
            GameScreen.getInstance().logDebug("load ad form file(best ver)");
         }
      } else if (rmsBanner != null) {
         this.banner = rmsBanner;
      }

      try {
         // The rotation position is restored only when the chosen copy carries it; a JsonException
         // leaves bannerIndex unchanged.
         if (this.banner.has("curBanner")) {
            this.bannerIndex = this.banner.getInt("curBanner");
         }
      } catch (JsonException e) {
      }

   }

   /**
    * Returns null silently when the file cannot be read, and with a warning when it does not
    * parse; the bytes are decoded with the platform default charset.
    */
   private static JsonMap loadJsonFile(String fileName) {
      JsonMap bannerJson = null;

      try {
         byte[] data = ResourceLoader.readAll(fileName);
         bannerJson = new JsonMap(new String(data));
      } catch (IOException e) {
      } catch (JsonException e) {
         GameScreen.getInstance().logWarn("load " + fileName + " e:" + e);
      }

      return bannerJson;
   }

   /**
    * Requires a non-null banner: records the current position into it, then writes the whole JSON
    * text to storage under "ad.json".
    */
   public final void save() {
      try {
         this.banner.putInt("curBanner", this.bannerIndex);
      } catch (JsonException e) {
         GameScreen.getInstance().logError("Err on putting 'curBanner' in ad:" + e);
      }

      try {
         StorageHelper.init();
         StorageHelper.instance.write("ad.json", this.banner.toString().getBytes());
      } catch (IOException e) {
         GameScreen.getInstance().logError("e:" + e);
      }

   }

   private InputStream openStream() throws IOException {
      if (this.banner == null) {
         return null;
      } else {
         try {
            JsonArray contents = this.banner.getJsonArray("content");
            int count = contents.length();
            if (count == 0) {
               return null;
            } else {
               // Advances before picking, comparing the old index: with 3 entries an index of 2,
               // or any larger stale value, wraps to 0, while 0 becomes 1, so the entry after the
               // saved one is shown.
               if (this.bannerIndex++ >= count - 1) {
                  this.bannerIndex = 0;
               }

               JsonMap content = contents.getJsonMap(this.bannerIndex);
               // The position is saved before the stream is opened, so rotation advances even when
               // the entry has no "loc" or fails to open.
               this.save();
               return !content.has("loc") ? null : ResourceLoader.openStream(content.getString("loc"));
            }
         } catch (JsonException e) {
            return null;
         }
      }
   }

   public final void update(JsonMap newAd) {
      GameScreen.getInstance().logDebug("newAD:" + newAd.toString());
      // Applies only when newAd's "ver" (missing counts as -1) is above the current one (missing
      // counts as 0), so an unversioned newAd is never applied.
      if (this.banner.optInt("ver", 0) < newAd.optInt("ver", -1)) {
         try {
            JsonArray oldBanners = this.banner.getJsonArray("content");
            JsonArray newBanners = newAd.getJsonArray("content");
            int n = newBanners.length();

            for (int i = 0; i < n; ++i) {
               JsonMap newBanner = newBanners.getJsonMap(i);
               // A new entry without "id" searches for -2, while stored entries without one read
               // as -10, so two id-less entries never match.
               int oldIndex = this.findBanner(newBanner.optInt("id", -2));
               if (oldIndex != -1) {
                  JsonMap oldBanner = oldBanners.getJsonMap(oldIndex);
                  int oldVer = oldBanner.optInt("ver", -1);
                  int newVer = newBanner.optInt("ver", 0);
                  GameScreen.getInstance().logDebug("ver:" + oldVer + "<=" + newVer);
                  // Example: old ver 2 against new ver 3 fails this test, so the old entry stays
                  // live and its stored file is removed below.
                  if (newVer <= oldVer) {
                     // unchanged banner: keep its stored file and spare it from deletion below
                     String loc = oldBanner.optString("loc", null);
                     if (loc != null) {
                        newBanner.put("loc", loc);
                     }

                     oldBanners.put(oldIndex, JsonMap.NULL);
                  }
               }
            }

            n = oldBanners.length();

            for (int i = 0; i < n; ++i) {
               if (!JsonMap.NULL.equals(oldBanners.get(i))) {
                  JsonMap oldBanner = oldBanners.getJsonMap(i);
                  String url = oldBanner.optString("loc", null);
                  if (url != null && url.startsWith("rms://")) {
                     ResourceLoader.deleteRmsFile(url);
                  }
               }
            }

            // The rotation restarts at 0; the new set is not saved here.
            this.banner = newAd;
            this.bannerIndex = 0;
         } catch (JsonException e) {
            GameScreen.getInstance().logError("e:" + e);
         }

      }
   }

   /**
    * Linear search of the current "content" by "id"; entries that are not JsonMap instances are
    * skipped, and -1 means not found or no array.
    */
   private int findBanner(int id) {
      JsonArray contents = this.banner.optJsonArray("content");
      if (contents == null) {
         GameScreen.getInstance().logError("findBannerInAD: ad.optJSONArray(\"content\")");
         return -1;
      } else {
         int count = contents.length();

         for (int i = 0; i < count; ++i) {
            Object obj = contents.get(i);
            JsonMap bnr = obj instanceof JsonMap ? (JsonMap)obj : null;
            if (bnr != null && bnr.optInt("id", -10) == id) {
               return i;
            }
         }

         return -1;
      }
   }

   /**
    * Each call advances the rotation once through openStream and counts a shown banner under "sb";
    * an IOException leaves the previous image.
    */
   public final void loadImage() {
      if (this.banner != null) {
         try {
            InputStream stream = this.openStream();
            if (stream != null) {
               this.image = Image.createImage(stream);
               stream.close();
               StatReporter.getInstance().increment("sb");
            } else {
               // With no banner stream, the bundled banner resource is loaded and unloaded again,
               // keeping its image.
               ResourceLoader.resources[Constants.bannerResource].load();
               this.image = ((ResourceImage)ResourceLoader.resources[Constants.bannerResource]).image;
               ResourceLoader.resources[Constants.bannerResource].unload();
            }
         } catch (IOException e) {
         }

      }
   }

   public final void paint(Graphics g) {
      if (this.image != null) {
         Engine.clipToViewport(g);
         // Screens 128 pixels wide or less place the banner 13 pixels above centre rather than 15;
         // the image is centred on that point.
         if (Engine.screenWidth <= 128) {
            g.drawImage(this.image, Engine.screenWidth / 2, Engine.screenHeight / 2 - 13, Graphics.HCENTER | Graphics.VCENTER);
         } else {
            g.drawImage(this.image, Engine.screenWidth / 2, Engine.screenHeight / 2 - 15, Graphics.HCENTER | Graphics.VCENTER);
         }
      }

   }
}
