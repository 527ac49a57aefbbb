/*
 * A wizard step that posts usage statistics to an update server, acts on its JSON reply, then
 * downloads price sheets with the user's stored login. The outer loop requires a reply whose
 * result is "ok", offers a newer midlet version and refreshes ad banners; the inner loop asks for
 * a login when none is stored, fetches a version line and two CSV sheets, and installs them
 * through PriceList. A 401 on an authenticated request clears the login and asks again, while
 * other HTTP or connection failures offer Repeat or Cancel, and Cancel ends the update.
 */
package deit;

import java.io.IOException;

public final class PriceUpdater extends Wizard
{
  private String roundPriceUrl = "https://www.diamonds.net/rapnet/prices/DownloadPriceSheet.aspx?PriceFormat=CSV1_ROUND";
  private String pearPriceUrl = "https://www.diamonds.net/rapnet/prices/DownloadPriceSheet.aspx?PriceFormat=CSV1_PEAR";
  private String roundPriceUrlV2 = "https://www.diamonds.net/rapnet/prices/DownloadPriceSheet.aspx?PriceFormat=CSV2_ROUND";

  public final void doWork()
  {
    while (true)
    {
        showMessage("Initialization...");
        // The statistics posted here are cleared only after the server answers with result "ok",
        // so a failed round sends them again.
        String statHttpId = StatReporter.getInstance().buildQueryString(false);
        String serverText = httpRequest("POST", "http://updates.example/midlet/j2me/addStat.php", "application/x-www-form-urlencoded; charset=UTF-8", statHttpId);

        // Null means the user cancelled the request; the code then offers the reinstall page.
        if (serverText == null) break;

        JsonMap serverResponse;
        try
        {
            serverResponse = new JsonMap(serverText);
            if (!serverResponse.has("result")
                    || !serverResponse.getString("result").equals("ok")) {
                throw new JsonException("result != ok");
            }
        }
        catch (JsonException ex)
        {
            GameScreen.reportError(serverText);
            // showChoices returns the index of the chosen label. Anything but Repeat offers the
            // reinstall page and ends; Repeat restarts the round, including the statistics post.
            if (0 != showChoices("Parse server response error!", "Repeat", "Cancel"))
            {
                if (0 == showChoices("Try update over WAP (reinstall application)?", "Yes", "No")) {
                    SettingsManager.getInstance().openUpdatePage();
                }
                return;
            }
            continue;
        }

        StatReporter.getInstance().reset();

        if (serverResponse.has("mv")) {
            String lastVersion = serverResponse.getString("mv");
            // Compares the server's "mv" value with this midlet's version property; "lc" change
            // notes are optional and are stored with the version. Yes opens the update page and
            // ends, No goes on to the price download.
            String curVersion = Main.getInstance().getAppProperty("MIDlet-Version");
            if (Constants.isNewerVersion(lastVersion, curVersion)) {

                SettingsManager.getInstance().setLastVersion(lastVersion);
                String changes = serverResponse.getString("lc");
                if (changes != null) {
                    changes = "\nChanges:\n " + changes;
                    SettingsManager.getInstance().setLastVersionCode(changes);
                } else {
                    changes = "";
                }
                if (0 == showChoices("A new version of Gemtab is available (" +
                        lastVersion + ") current = " + curVersion +
                        ". Update midlet with price list? \n" + changes, "Yes", "No")) {
                    SettingsManager.getInstance().openUpdatePage();
                    return;
                }
            }
            JsonMap ad = serverResponse.getObject("ad");
            if (ad != null)
            {
                // AdManager is updated before downloadBanners because that method reads the banner
                // list back from it.
                AdManager.getInstance().update(ad);
                downloadBanners();
                AdManager.getInstance().loadImage();
            }
        }

        if (serverResponse.has("ad"))
        {
            JsonMap ad = serverResponse.getObject("ad");
            if (ad != null)
            {
                AdManager.getInstance().update(ad);
                downloadBanners();
                AdManager.getInstance().loadImage();
            }
        }


        //BEGIN DOWNLOAD PRICE LIST
        String login = null;
        // The login lives in settings under "rc"; once saved it is reused without asking.
        if (SettingsManager.getInstance().settings.has("rc")) {
            login = SettingsManager.getInstance().settings.optString("rc", null);
        }

            while (true) {
                if (login == null) {
                    // Index 1 is Cancel. The entered login is saved and the loop re-enters, so a
                    // null result asks again.
                    if (1 == showChoices("To update the price-list, please enter your Rapaport username and password.", "Next", "Cancel")) {
                        return;
                    }
                    login = InputDialogs.getInstance().askText(GameScreen.getInstance().getDisplay(), "Raraport zone");
                    SettingsManager.getInstance().setValue("rc", login);
                    continue;
                }

                showMessage("Check price update");
                String versionsTxt;
                try {
                    // Tracing is switched on only around the version request.
                    HttpClient.setTrace(true, '\n');
                    String txtV2 = httpRequestAuth("GET", roundPriceUrlV2, null, "", login);
                    HttpClient.setTrace(false, '\n');
                    // Null from httpRequestAuth means the user cancelled.
                    if (txtV2 == null) return;
                    // The version is the text after the last comma, trimmed; for "a,b, v7 " it is
                    // "v7".
                    versionsTxt = parseLastField(txtV2);
                } catch (CodedException e) {
                    // A 401 lands here: the message is shown, the login dropped, and the loop asks
                    // for a new one before checking again.
                    showChoices("Error:\n " + e.getMessage(), "Next", null);
                    login = null;
                    continue;
                }
                // When isNewerVersion holds for the fetched version against the stored data set,
                // the user is asked whether to refetch anyway; Skip, index 1, ends with no
                // download.
                if (PriceList.isNewerVersion(versionsTxt, PriceList.getInstance().getDataSet(), true)) {
                    if (1 == showChoices("You have latest price-list (date:" +
                            PriceList.getInstance().getDataSet() +
                            ") Anyway to update?", "Update", "Skip")) {
                        return;
                    }
                }

                showMessage("Round Price");
                String txtRound;
                try {
                    txtRound = httpRequestAuth("GET", roundPriceUrl, null, "", login);
                } catch (CodedException e) {
                    // Same 401 handling, restarting from the version check once a new login is
                    // entered.
                    login = null;
                    showChoices("Error:\n " + e.getMessage(), "Next", null);
                    continue;
                }
                if (txtRound == null) return;

                showMessage("Pear Price");
                String txtPear;
                try {
                    txtPear = httpRequestAuth("GET", pearPriceUrl, null, "", login);
                } catch (CodedException e) {
                    login = null;
                    showChoices("Error:\n " + e.getMessage(), "Next", null);
                    continue;
                }

                if (txtPear == null) return;

                // Prices are replaced only once both sheets have arrived, so cancelling either
                // fetch leaves the old list in place.
                PriceList.getInstance().setupNewPrices(versionsTxt, txtRound, txtPear);
                PriceList.getInstance().loadPrices();
                showMessageWithStyle("Update complete!", 0);
                // Shows an Ok label at the bottom right, 2 px from the edges, and waits in
                // awaitResult until the user closes the notice.
                if (this.rightLabel == null) {
                    this.rightLabel = new Button();
                }
                this.rightLabel.text = "Ok";
                this.rightLabel.setHeight(0, 0);
                this.rightLabel.setWidth(0, 0);
                this.rightLabel.setPosition(Engine.getScreenWidth() - this.rightLabel.width - 2,
                        Engine.getScreenHeight() - this.rightLabel.height - 2);
                rightShown = true;
                showingNotice = true;
                awaitResult();
                showingNotice = false;
                return;
            }
    }
    // Reached only when the statistics request was cancelled.
    if (0 == showChoices("Connection error!\nTry update over WAP (reinstall application)?", "Yes", "No")) {
        SettingsManager.getInstance().openUpdatePage();
        return;
    }
  }

    /**
     * Returns the trimmed text after the last comma; with no comma lastIndexOf gives -1 and the
     * whole string is trimmed; a null input is caught and yields "error".
     */
    private static String parseLastField(String priceDataStr)
    {
        try{
            int k = priceDataStr.lastIndexOf(',');
            String versionsTxt = priceDataStr.substring(k + 1);
            return versionsTxt.trim();
        }catch(Exception e){
        }
        return "error";
    }

  /**
   * Retries until a reply arrives or the user picks Cancel, index 1, which returns null; every
   * failure kind gets the same prompt except HTTP errors, which show their code.
   */
  private String httpRequest(String method, String url, String type, String content)
  {
    while (true) try
    {
      return HttpClient.getInstance().send(method, url, type, content);
    }
    catch (CodedException ex)
    {
      if (1 == showChoices("Error HTTP. Cod:" + ex.code, "Repeat", "Cancel"))
      {
        return null;
      }
      continue;
    }
    catch (IOException ex)
    {
      if (1 == showChoices("Connection error!", "Repeat", "Cancel"))
      {
        return null;
      }
      continue;
    }
    catch (SecurityException ex)
    {
      if (1 == showChoices("Connection error!", "Repeat", "Cancel"))
      {
        return null;
      }
      continue;
    }
    catch (Exception ex)
    {
      if (1 == showChoices("Connection error!", "Repeat", "Cancel"))
      {
        return null;
      }
      continue;
    }
  }


    /**
     * Like httpRequest but sends the login and no content type; a 401 is rethrown instead of
     * prompting, so the caller can ask for another login.
     */
    private String httpRequestAuth(String method, String url, String type, String content,String login) throws CodedException
    {
        while (true) try
        {

            return HttpClient.getInstance().send(method, url, null, content,login);
        }
        catch (CodedException ex)
        {
            if(ex.code==401){
                throw ex;
            }
            if (1 == showChoices("Error HTTP. Cod:" + ex.code, "Repeat", "Cancel"))
            {
                return null;
            }
            continue;
        }
        catch (IOException ex)
        {
            if (1 == showChoices("Connection error!", "Repeat", "Cancel"))
            {
                return null;
            }
            continue;
        }
        catch (SecurityException ex)
        {
            if (1 == showChoices("Connection error!", "Repeat", "Cancel"))
            {
                return null;
            }
            continue;
        }
        catch (Exception ex)
        {
            if (1 == showChoices("Connection error!", "Repeat", "Cancel"))
            {
                return null;
            }
            continue;
        }
    }


    /**
     * Загружаем и изображения
     */
    private void downloadBanners() {
        try {
            JsonArray banners = AdManager.getInstance().banner.getJsonArray("content");
            int length = banners.length();
            for (int i = 0; i < length; i++) {
                JsonMap banner = banners.getJsonMap(i);
                int id = banner.optInt("id", -1);
                String loc = banner.optString("loc", null);
                if (loc != null) {
                    continue;
                }
                if (id == -1) {
                    continue;
                }
                // The size sent is the screen plus 5 px each way, e.g. a 240 by 320 screen
                // requests 245 by 325.
                int width = Engine.getScreenWidth() + 5;
                int height = Engine.getScreenHeight() + 5;
                String url = "http://updates.example/midlet/j2me/getBanner.php?id=" + id + "&width=" + width + "&height=" + height;

                GameScreen.getInstance().logInfo("wget " + url);
                String data = httpRequest("GET", url, null, "");
                if (data != null) {
                    String path = "banner" + i + ".png";
                    try {
                        StorageHelper.init();
                        StorageHelper.instance.write(path, data.getBytes());
                    } catch (IOException e) {
                        GameScreen.reportError("save png " + e);
                        // A failed save skips to the next banner without setting loc, so that
                        // banner is fetched again on a later run.
                        continue;
                    }
                    banner.put("loc", ("rms://" + path));
                    AdManager.getInstance().save();
                } else {
                    // A cancelled fetch likewise leaves loc unset.
                    GameScreen.reportError("Error load banner id=" + id);
                }
            }
        } catch (JsonException e) {
            // A JSON error stops processing of the remaining banners.
            GameScreen.reportError("downNewBanners " + e);
        }
    }

}
