/*
 * Runs the start-up dialogs and main menu as a small state machine. showScreen builds the widgets
 * for one mode, and paint and update switch on the same mode field to draw that mode and handle
 * its keys. init starts with the terms-of-use dialog, which passes on to the update check and then
 * to the main menu when neither needs the user. The registration, help and terms dialogs pause
 * GameScreen and keep its previous paused state in wasPaused, putting it back when they close.
 * Menu choices either change mode here or hand control to GameScreen or the platform.
 */
package deit;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * MainScreen - главное меню, условия использования, обновление, помощь и регистрация
 */
public final class MainScreen extends Scene
{
	/**
	 * GameScreen's paused state captured when the registration, help or terms dialog opens and
	 * restored when that dialog closes; it starts true.
	 */
	private boolean wasPaused = true;
	/**
	 * Static so the last chosen row outlives any one MainScreen instance; showScreen reselects it
	 * whenever the menu is rebuilt.
	 */
	private static int mainMenuSelection = 0;
	private static int registrationMenuSelection = 0;
	
	/**
	 * Builds a new array on each call, holding Constants values in the order listed, with a 0 in
	 * second place.
	 */
	public final byte[] getData()
	{
		return new byte[] {
			Constants.kindR,
			0,
			Constants.kindT,
			Constants.kindU,
			Constants.kindV,
			Constants.waitResource };
	}

	//*******************************************************
	// Режимы экрана
	//*******************************************************
	
	private final static int MAIN_SCREEN = 0;
	/**
	 * Mode values that showScreen, paint and update all switch on; each must stay distinct.
	 */
	private final static int REGISTRATION_DIALOG = 1;
	private final static int REGISTRATION_MENU = 2;
	private final static int UPDATE_MIDLET_DIALOG = 3;
	private final static int HELP_SCREEN = 4;
	private final static int ACCEPT_TOU_DIALOG = 5;

	/**
	 * This is only the initial value; init() always goes through showScreen(ACCEPT_TOU_DIALOG)
	 * first.
	 */
	private int screen = UPDATE_MIDLET_DIALOG;
	
	/**
	 * Rebuilt every time the main or registration menu is shown; update reads selectedRow from
	 * whichever menu was built last.
	 */
	private TableView menu;
	private FocusGroup canvas;
	
	/**
	 * Replaced on each mode change. Help builds only rightButton, so leftButton can still hold an
	 * earlier mode's button, which help never paints.
	 */
	private Button leftButton;
	private Button rightButton;
	
	//*******************************************************
	// Registration
	//*******************************************************
	
	private RegistrationScreen registrationScreen = null;
	
	//*******************************************************
	// Update Available
	//*******************************************************

	private ScrollPanel textBox;
	
	/**
	 * Set once by init to "v" plus the MIDlet-Version property plus " Beta", or left empty when
	 * the property is absent; the main menu draws it at versionX, versionY.
	 */
	private String versionText = "";
	private int versionX               = 0;
	private int versionY               = 0;
	
	public final void init()
	{
		this.versionText =
                Main.getInstance().getAppProperty("MIDlet-Version");
		if (this.versionText == null)
			this.versionText = "";
		else
			this.versionText = "v" + this.versionText + " Beta";
		// Centers the text horizontally: with a 176-pixel screen and a 60-pixel string, x = 88 -
		// 30 = 58.
		this.versionX = Engine.getScreenWidth () / 2
			- Theme.fontStyle.textWidth (this.versionText) / 2;
		// Places the text one pixel above the bottom edge: a 208-pixel screen with a 12-pixel font
		// gives y = 195.
		this.versionY = Engine.getScreenHeight () - Theme.fontStyle.getHeight () - 1;
		//*******************************************************
		// Начинаем с условий использования
		//*******************************************************
		showScreen(ACCEPT_TOU_DIALOG);
	}
	
	/**
	 * showScreen - выбрать текущий режим
	 */
	private void showScreen ( int _screen )
	{
		
		// The mode is stored before the switch, and nested showScreen calls overwrite it. Example:
		// terms already accepted and no newer version goes ACCEPT_TOU_DIALOG to
		// UPDATE_MIDLET_DIALOG to MAIN_SCREEN, and screen ends as MAIN_SCREEN.
		this.screen = _screen;
		
		switch (this.screen)
		{
			
			case MAIN_SCREEN: {
				
				//*******************************************************
				// Создать страницу
				//*******************************************************
				
				this.canvas = new FocusGroup();
				this.canvas.setPosition(0, 0);
				this.canvas.setSize(Engine.screenWidth, Engine.screenHeight);
				
				Component[][] cells = {
					
					{ new IconWidget(Constants.iconStoneCalc), new TextItem("StoneCalc") },
					{ new IconWidget(Constants.iconTableCalc), new TextItem("TableCalc") },
					{ new IconWidget(Constants.iconPriceList), new TextItem("PriceList") },
					{ new IconWidget(Constants.iconPhoneBook), new TextItem("GemdialBook") },
					{ new IconWidget(Constants.iconHelp), new TextItem("Help") },
					{ new IconWidget(Constants.iconExit), new TextItem("Exit") }
					
					};
				
				//*******************************************************
				// Создать Кнопки
				//*******************************************************
				
				this.leftButton = new Button("Select");
				// Left button sits at x = 1 on the bottom edge with a one-pixel margin; the right
				// button sits flush right with a two-pixel margin, e.g. 176 - 40 - 2 = 134 for a
				// 40-pixel button.
				this.leftButton.setPosition(1, Engine.getScreenHeight() - this.leftButton.height - 1);
				
				this.rightButton = new Button("Exit");
				this.rightButton.setPosition(Engine.getScreenWidth() - this.rightButton.width - 2, Engine.screenHeight - this.rightButton.height - 1);
				
				//*******************************************************
				// Создать таблицу
				//*******************************************************
				
				this.menu = new TableView();
				this.menu.setCells(cells);
				this.menu.press();
				
				// Leaves room for the button row: a 208-pixel screen with 20-pixel buttons gives
				// 208 - 2 - 20 - 2 = 184.
				int menuHeight = Engine.getScreenHeight() - 2 - this.rightButton.height - 2;
				
				this.menu.setHeight(0, menuHeight);
				this.menu.setWidth(Engine.getScreenWidth() - 4, Engine.getScreenWidth() - 4);
				this.menu.drawOuterBorder = false;
				this.menu.drawRowLines = false;
				this.menu.drawColLines = false;
				this.menu.enabled = false;
				this.menu.fixed = true;
				this.menu.resetColumnAlign(1);
				this.menu.resetAllVAlign(1);
				this.menu.setColumnAlign(0, 1);
				this.menu.drawSelectionFill = true;
				// Centers the menu, then lifts it by half a button height so it clears the
				// soft-key row.
				this.menu.setPosition(Engine.getScreenWidth () / 2 - this.menu.width / 2, Engine.getScreenHeight () / 2 - this.menu.height / 2 - this.leftButton.height / 2);
				this.menu.setColWrap(true);
				// Restores the row chosen last time, saved in update before acting on a selection.
				this.menu.selectRow(mainMenuSelection);
				
				//*******************************************************
				// Создать главную страницу
				//*******************************************************
				
				Component[] page = { this.menu, this.leftButton, this.rightButton };
				// The menu and both buttons make up the page that paint draws and update ticks
				// through canvas.
				this.canvas.setChildren(page);
				
				break;
				
			}
			
			case REGISTRATION_DIALOG: {
				// The registration screen is created once and reused, so its state carries over between
				// visits.
				if(registrationScreen==null)
				{
					registrationScreen=new RegistrationScreen();
					// Animation is reset only when the screen is first created; later visits call
					// start on the same instance.
					registrationScreen.resetAnimation();
				}
				registrationScreen.start();
				// Saves the current paused state before pausing, so leaving the dialog can restore
				// it exactly.
				wasPaused = GameScreen.getInstance().isPaused();
				GameScreen.getInstance().setPaused(true);
				break;
			}
			// Same layout as the main menu, with two rows, a Back button and its own remembered
			// selection.
			case REGISTRATION_MENU: {
				
				//*******************************************************
				// Создать страницу
				//*******************************************************
				
				this.canvas = new FocusGroup();
				this.canvas.setPosition(0, 0);
				this.canvas.setSize(Engine.screenWidth, Engine.screenHeight);
				
				Component[][] cells = {
					
					{ new IconWidget(Constants.iconViewPhoneBook), new TextItem("View GemdialBook") },
					{ new IconWidget(Constants.iconRegistration), new TextItem("Registration") },
					};
				
				//*******************************************************
				// Создать Кнопки
				//*******************************************************
				
				this.leftButton = new Button("Select");
				this.leftButton.setPosition(1, Engine.getScreenHeight() - this.leftButton.height - 1);
				
				this.rightButton = new Button("Back");
				this.rightButton.setPosition(Engine.getScreenWidth() - this.rightButton.width - 2, Engine.screenHeight - this.rightButton.height - 1);
				
				//*******************************************************
				// Создать таблицу
				//*******************************************************
				
				this.menu = new TableView();
				this.menu.setCells(cells);
				this.menu.press();
				
				int menuHeight = Engine.getScreenHeight() - 2 - this.rightButton.height - 2;
				
				this.menu.setHeight(0, menuHeight);
				this.menu.setWidth(Engine.getScreenWidth() - 4, Engine.getScreenWidth() - 4);
				this.menu.drawOuterBorder = false;
				this.menu.drawRowLines = false;
				this.menu.drawColLines = false;
				this.menu.enabled = false;
				this.menu.fixed = true;
				this.menu.resetColumnAlign(1);
				this.menu.resetAllVAlign(1);
				this.menu.setColumnAlign(0, 1);
				this.menu.drawSelectionFill = true;
				this.menu.setPosition(Engine.getScreenWidth () / 2 - this.menu.width / 2, Engine.getScreenHeight () / 2 - this.menu.height / 2 - this.leftButton.height / 2);
				this.menu.setColWrap(true);
				this.menu.selectRow(registrationMenuSelection);
				
				//*******************************************************
				// Создать главную страницу
				//*******************************************************
				
				Component[] page = { this.menu, this.leftButton, this.rightButton };
				this.canvas.setChildren(page);
				
				break;
				
			}			
			case UPDATE_MIDLET_DIALOG: {

				//*******************************************************
				// Have update available?
				//*******************************************************
				String newVersion = SettingsManager.getInstance().getLastVersion();
                // With no stored version there is nothing to offer; the break stops this case
                // after the nested call has already set up the main menu.
                if(newVersion==null)
                {
                    showScreen(MAIN_SCREEN);
                    break;
                }

				String oldVersion = Main.getInstance().getAppProperty("MIDlet-Version");
				// Compares the stored version with the running one via Constants.isNewerVersion;
				// the dialog is only built when that reports the stored one as newer.
				if (!Constants.isNewerVersion(newVersion, oldVersion))
				{
					showScreen(MAIN_SCREEN);
					break;
				}
								
				this.leftButton = new Button("Yes");
				this.leftButton.setPosition(1, Engine.getScreenHeight() - this.leftButton.height - 1);
				
				this.rightButton = new Button("No");
				this.rightButton.setPosition(Engine.getScreenWidth() - this.rightButton.width - 2, Engine.screenHeight - this.rightButton.height - 1);
				
				//*******************************************************
				// Text box
				//*******************************************************
				
				textBox = new ScrollPanel();
				textBox.alignment = 1;
				textBox.width = Engine.getScreenWidth();
				// The panel ends above the buttons, so the text does not run under them.
				textBox.height = Engine.getScreenHeight() - this.leftButton.height - 2;

				/* Notes to show */
				String lastNotes = SettingsManager.getInstance().getLastVersionCode();
				// Without this, string concatenation would put the word "null" into the message.
				if (lastNotes == null)
					lastNotes = "";
				
				textBox.text = "A new version (" + newVersion + ") "
                             + "of Gemdial is available, current version is "
                             + oldVersion + ". Update now? " + lastNotes;
				
				// Wraps four pixels narrower than the panel width, leaving a margin inside it.
				textBox.wrapText(Engine.getScreenWidth() - 4);
				
				break;
				
			}
			// This case does not open a brace and there is no leftButton, so paint and update for
			// HELP_SCREEN must use rightButton only.
			case HELP_SCREEN:
			

                //*******************************************************
				// Create textbox and buttons
				//*******************************************************
				
				this.rightButton = new Button("Back");
				this.rightButton.setPosition(Engine.getScreenWidth() - this.rightButton.width - 2, Engine.screenHeight - this.rightButton.height - 1);
				
				//*******************************************************
				// Text box
				//*******************************************************
				
				textBox = new ScrollPanel();
				textBox.alignment = 0;
				textBox.width = Engine.getScreenWidth();
				// Sized against rightButton, as this mode has no leftButton of its own.
				textBox.height = Engine.getScreenHeight() - this.rightButton.height - 2;
				
				textBox.text = "Use '*' to delete\nUse '#' as point\nUse 'Fire' to change discount sign (+/-) \n\nTo download price lists, use your Rapaport username and password (your phone should have Internet access).\n\nPhoneBook allows access and registration to GemdialBook - WAP resourse with worldwide contact information of diamanters and jewelers. For full registration visit www.gemdial.example";
				
				textBox.wrapText(Engine.getScreenWidth() - 4);
				
				// Help is reachable only from the main menu; the saved state is restored when Back
				// is pressed.
				wasPaused = GameScreen.getInstance().isPaused();
				GameScreen.getInstance().setPaused(true);
				break;

			case ACCEPT_TOU_DIALOG:
				// Once accepted, the dialog is skipped entirely and no pause state is captured, so
				// the update check follows directly.
				if (SettingsManager.getInstance().isTouAccepted())
				{
					showScreen(UPDATE_MIDLET_DIALOG);
					break;
				}
				//*******************************************************
				// Create textbox and buttons
				//*******************************************************
				
				this.leftButton = new Button("I Agree");
				this.leftButton.setPosition(1, Engine.getScreenHeight() - this.leftButton.height - 1);
				
				this.rightButton = new Button("Exit");
				this.rightButton.setPosition(Engine.getScreenWidth() - this.rightButton.width - 2, Engine.screenHeight - this.rightButton.height - 1);
				
				//*******************************************************
				// Text box
				//*******************************************************
				
				textBox = new ScrollPanel();
				textBox.alignment = 0;
				textBox.width = Engine.getScreenWidth();
				// Room is left for the I Agree and Exit buttons below the text.
				textBox.height = Engine.getScreenHeight() - leftButton.height - 2;

				String license =
                  "Terms Of Use\nTHIS SOFTWARE IS PROVIDED BY THE AUTHORS "
				+ "\"AS IS\" AND ANY EXPRESS OR IMPLIED WARRANTIES, "
				+ "INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES "
				+ "OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE "
				+ "ARE DISCLAIMED. IN NO EVENT SHALL THE AUTHORS OR "
				+ "CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, "
				+ "INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES "
				+ "(INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE "
				+ "GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR "
				+ "BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY "
				+ "OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR "
				+ "TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY "
				+ "WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF "
				+ "THE POSSIBILITY OF SUCH DAMAGE.\n"
				+ "IF YOU DO NOT AGREE TO THE TERMS OF THIS LICENSE AGREEMENT, "
				+ "ABORT THE INSTALLATION AND REMOVE THIS AND RELATED SOFTWARE "
				+ "FROM YOUR DEVICES IMMEDIATELY.";

				textBox.text = license;
				
				textBox.wrapText(Engine.getScreenWidth() - 4);
				
				// Pauses the game while the terms are shown; accepting restores the saved state.
				// As the last case, it needs no break.
				wasPaused = GameScreen.getInstance().isPaused();
				GameScreen.getInstance().setPaused(true);

		}
	}
	
	/**
	 * paint - Рисуем текущий экран
	 */
	public final void paint (Graphics g)
	{
		// Every mode except the registration dialog clears the whole screen to the theme
		// background before drawing; that dialog paints itself.
		switch (this.screen)
		{
			
			case MAIN_SCREEN: {
				
				//*************************
				// Заливаем фон
				//*************************
				
				Engine.setViewportSize(0, 0, Engine.screenWidth, Engine.screenHeight);
				// The viewport is set to the full screen and applied as the clip, so the fill and
				// page drawing are confined to it.
				Engine.clipToViewport(g);
				
				// After the page paints, the full-screen clip is applied again before the version
				// string is drawn, so the string does not depend on any clip the page left on g.
				g.setColor(Theme.colorBackground);
				g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
				
				//*************************
				// Рисуем страничку
				//*************************
				
				this.canvas.paint(g);
				
				//*************************
				// Клипицировка
				//*************************
				
				Engine.clipToViewport(g);
				
				//*************************
				// Пишем версию
				//*************************
				
				Theme.fontStyle.drawText(g, this.versionText, this.versionX, this.versionY);
				
				break;
				
			}
			
			case REGISTRATION_DIALOG: {
				// Draws nothing if the dialog has not been created yet.
				if(registrationScreen!=null)registrationScreen.paint(g);
				break;
			}
			case REGISTRATION_MENU: {
				
				//*************************
				// Заливаем фон
				//*************************
				
				Engine.setViewportSize(0, 0, Engine.screenWidth, Engine.screenHeight);
				Engine.clipToViewport(g);
				
				g.setColor(Theme.colorBackground);
				g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
				
				//*************************
				// Рисуем страничку
				//*************************
				
				this.canvas.paint(g);
				
				break;
				
			}			
			case UPDATE_MIDLET_DIALOG: {
				
				//*************************
				// Заливаем фон
				//*************************
				
				Engine.setViewportSize(0, 0, Engine.screenWidth, Engine.screenHeight);
				Engine.clipToViewport(g);
				
				g.setColor(Theme.colorBackground);
				g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
				
				//*************************
				// Рисуем лист и кнопки
				//*************************
				
				textBox.render(g, 0, 0);
				
				// Buttons are drawn after the text panel, so they stay on top wherever the two
				// overlap.
				this.leftButton.render(g, 0, 0);
				
				this.rightButton.render(g, 0, 0);
				
				break;

			}


			case HELP_SCREEN: {
				
				//*************************
				// Заливаем фон
				//*************************
				
				Engine.setViewportSize(0, 0, Engine.screenWidth, Engine.screenHeight);
				Engine.clipToViewport(g);
				
				g.setColor(Theme.colorBackground);
				g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
				
				//*************************
				// Рисуем лист и кнопку
				//*************************
				
				textBox.render(g, 0, 0);
				
				// Help has only the Back button, so only rightButton is drawn.
				this.rightButton.render(g, 0, 0);
				
				break;
				
			}

			case ACCEPT_TOU_DIALOG: {
				
				//*************************
				// Заливаем фон
				//*************************
				
				Engine.setViewportSize(0, 0, Engine.screenWidth, Engine.screenHeight);
				Engine.clipToViewport(g);
				
				g.setColor(Theme.colorBackground);
				g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
				
				//*************************
				// Рисуем лист и кнопки
				//*************************
				
				textBox.render(g, 0, 0);
				
				this.leftButton.render(g, 0, 0);
				
				this.rightButton.render(g, 0, 0);
				
				break;
				
			}
						
		}
	}
	
	/**
	 * update - обработка клавиш текущего экрана
	 */
	public final void update()
	{
		// Key codes -6 and -7 are the left and right soft keys. consumeKey
		// clears the key, so each press acts once.
		switch (this.screen)
		{
			
			// Ticks the menu page, then reads the soft keys.
			case MAIN_SCREEN: {
				
				//*******************************************************
				// Моделируем меню
				//*******************************************************
				
				this.canvas.tick();
				
				// The right soft key leaves the application the same way as the Exit row.
				if ( Engine.consumeKey(-7) )
				{
					Main.showSplash = true;
					GameScreen.getInstance().stopGame(null);

				} else if (Engine.consumeKey(-6) || Engine.consumeKey(Canvas.FIRE)) {
					
					// Reached by the left soft key or FIRE; because of ||, FIRE is consumed only
					// when the left soft key was not pressed this frame. The row is saved first so
					// the menu reopens on it.
					mainMenuSelection = this.menu.selectedRow;
					//*******************************************************
					// Stone Calculator
					//*******************************************************
					
					if ( this.menu.selectedRow == 0 )
					{
						// Table mode is switched off for the stone calculator and on for the
						// table calculator; both open frame 1.
						TableCalcScreen.setTableMode( false );
						StatReporter.getInstance().increment("sco"); //Stone Calculator Open
						GameScreen.getInstance().setNextGameFrame((byte)1);
					
					//*******************************************************
					// Table Calculator
					//*******************************************************
					
					} else if (this.menu.selectedRow == 1) {
							
						TableCalcScreen.setTableMode( true );
						StatReporter.getInstance().increment("tco"); //Table Calculator Open
						GameScreen.getInstance().setNextGameFrame((byte)1);					
							
					//*******************************************************
					// Price List
					//*******************************************************
					
					} else if (this.menu.selectedRow == 2) {
							
						// Only the first three rows leave this screen through setNextGameFrame;
						// rows 3 and 4 switch modes here instead.
						StatReporter.getInstance().increment("plo"); //Price List Open
						GameScreen.getInstance().setNextGameFrame((byte)2);
					
					//*******************************************************
					// Phone Book
					//*******************************************************
					
					} else if (this.menu.selectedRow == 3) {
						
						//Show Dialog
						showScreen(REGISTRATION_MENU);
						
					
					//*******************************************************
					// Help
					//*******************************************************
					
					} else if (this.menu.selectedRow == 4) {
						
						showScreen(HELP_SCREEN);
						
						
					//*******************************************************
					// Exit
					//*******************************************************
					
					} else if (this.menu.selectedRow == 5) {
						Main.showSplash = true;
						GameScreen.getInstance().stopGame(null);
												
						
					}
					
				}
				
				break;
				
			}
			
			case REGISTRATION_DIALOG: {
				if(registrationScreen!=null)
				{
					// The registration screen advances only while it is working. Once done, the flag is
					// cleared before leaving so the exit does not repeat.
					if(registrationScreen.working)registrationScreen.update();

					if(registrationScreen.done)
					{
						registrationScreen.done=false;
						// Puts back the paused state captured when the dialog was opened.
						GameScreen.getInstance().setPaused( wasPaused );
	
						// A finished registration returns to the registration menu, which is
						// rebuilt with its remembered row.
						showScreen(REGISTRATION_MENU);
					}
				}
				

				break;
			}
			case REGISTRATION_MENU: {
				
				//*******************************************************
				// Моделируем меню
				//*******************************************************
				
				this.canvas.tick();
				
				if ( Engine.consumeKey(-7) )
				{
					// Back returns to the main menu, rebuilt with its remembered selection.
					this.showScreen(MAIN_SCREEN);

				} else if (Engine.consumeKey(-6) || Engine.consumeKey(Canvas.FIRE)) {
					
					// Saved before acting, as on the main menu.
					registrationMenuSelection = this.menu.selectedRow;
					//*******************************************************
					// View PhoneBook
					//*******************************************************
					
					if ( this.menu.selectedRow == 0 )
					{
						MIDlet app = Main.getInstance();
						
						try
						{
						    // The application stops only if the platform accepted the request.
						    app.platformRequest("http://gemdial.example/wap");
							
							Main.showSplash = true;
							GameScreen.getInstance().stopGame(null);

						}
						catch (ConnectionNotFoundException e)
						{
							// On failure the method returns, leaving the registration menu in
							// place.
							return;
						}
					
					//*******************************************************
					// Registration
					//*******************************************************
					
					} else if (this.menu.selectedRow == 1) {
						
						//Show Dialog
						showScreen(REGISTRATION_DIALOG);
						
					}
					
				}
				
				break;
				
			}			
		


			case UPDATE_MIDLET_DIALOG: {

				// The text panel is ticked every frame before the keys are checked.
				textBox.tick();
							
				// Declining the update goes straight to the main menu.
				if (Engine.consumeKey(-7))
				{
						//Show Main Screen
						showScreen(MAIN_SCREEN);
				}
				else if (Engine.consumeKey(-6) || Engine.consumeKey(Canvas.FIRE))
				{
					try
					{
						/* Ask the platform to open the download page for the current release */
						String preferedPointURL = StatReporter.getInstance().buildQueryString(true);
						
						MIDlet app = Main.getInstance();
						
                        // Appends the screen size to StatReporter's query string, e.g.
                        // "...updatemidlet.php?" + query + "&w=176&h=208".
                        app.platformRequest(
                                  "http://gemdial.example/midlet/j2me/updatemidlet.php?"
                                + preferedPointURL + "&w=" + Engine.getScreenWidth() + "&h=" + Engine.getScreenHeight());
												
						Main.showSplash = true;
						GameScreen.getInstance().stopGame(null);
					}
					catch (ConnectionNotFoundException e)
					{
						// If the platform cannot open the link, the dialog stays and the user may
						// choose again.
						return;
					}
				}
				
				break;
				
			}
			
			case HELP_SCREEN: {
				
				textBox.tick();
							
				// Only Back is handled here. Leaving goes through the update check, which falls
				// through to the main menu when no newer version is stored.
				if (Engine.consumeKey(-7))
				{
					GameScreen.getInstance().setPaused( wasPaused );
					
					showScreen(UPDATE_MIDLET_DIALOG);

					
				}
				
				break;
			}
			case ACCEPT_TOU_DIALOG: {
				
				textBox.tick();
							
				// Declining the terms stops the application, so nothing behind the dialog runs.
				if (Engine.consumeKey(-7))
				{
					Main.showSplash = true;
					GameScreen.getInstance().stopGame(null);
				}
				else if (Engine.consumeKey(-6) || Engine.consumeKey(Canvas.FIRE))
				{
					// Stores the acceptance so the next init skips this dialog, restores the pause
					// state, then moves on to the update check.
					SettingsManager.getInstance().setTouAccepted();
					GameScreen.getInstance().setPaused( wasPaused );
					showScreen(UPDATE_MIDLET_DIALOG);
				}
				
				break;
			}
		}
	}
}
