/*
 * Runs a game loop on its own thread over a shared full-screen canvas, swapping numbered scenes
 * and their reference-counted resources, and hosts a log list, a settings form and a blocking text
 * prompt. startGame sizes the scene table and back buffer and starts run, which polls until a
 * paint with no scene sets ready and then loads the requested scene. When not paused, each loop
 * pass waits on this object's monitor until a key press or a command notifies it, then updates and
 * repaints once; when paused, it runs one update for each delay period that has elapsed. stopGame
 * and stopAndWait set stopFlag and wake the loop, which drops the scene, clears the singleton and
 * notifies waiters.
 */
package deit;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private Displayable backScreen = null;
    private Display      display;
    /**
     * Set by drawFrame on the first paint that finds no scene loaded and no scene change running;
     * run polls it every 100 ms before loading the first scene, and stopGame returns at once while
     * it is false.
     */
    private volatile boolean    ready = false;
    /**
     * Set by logError; while it holds, paint draws nothing and updateFrame skips the scene. Back
     * on the log or settings screen clears it and restores the pause state kept in savedPause.
     */
    private boolean             crashed = false;
    /**
     * Scene id from startGame, applied by run once ready; -1 means no scene.
     */
    private volatile byte       nextGameFrame = -1;
    private static Command      ok = new Command("Ok", Command.OK, 1);
    private static Command      cancel = new Command("Cancel", Command.CANCEL, 2);
    private static Command      switchCommand = new Command("switch", Command.SCREEN, 1);
    private static Command      back = new Command("Back", Command.BACK, 1);
    private static Command      exitCommand = new Command("Exit", Command.EXIT, 2);
    private TextBox             box = null;
    private String              boxText = "";

    private boolean             paused = false;
    private Scene[]       gameFrames = null;
    /**
     * Current scene, also stored in gameFrames at index curGameFrameId; an id of -1 means none is
     * loaded. Both are static, so run resets them when the loop ends.
     */
    private static Scene  curGameFrame = null;
    private static byte         curGameFrameId = -1;

    /**
     * True for the whole of setNextGameFrame, so drawFrame paints the listener instead of a
     * half-built scene.
     */
    private static boolean      changingFrame;

    /**
     * Milliseconds per update in paused catch-up mode; the settings form accepts only values above
     * zero, up to three digits.
     */
    private int                 delayMil = 40;
    private boolean             doubleBuffer = true;


    /**
     * Screen-sized off-screen image used when doubleBuffer is on; made by startGame, or by paint
     * if it is still missing.
     */
    private Image               buffer;
    private Graphics            g;


    private static GameScreen  instance = null;
    private List               errorsList = null;

    /**
     * Creates the canvas lazily; run sets instance back to null when the loop ends, so the next
     * call builds a fresh canvas.
     */
    public static GameScreen getInstance() {
        if (instance == null) instance = new GameScreen();
        return instance;
    }

    public final void resetFrameDelay(int dm) {
        delayMil = 40;
    }


    public GameScreen() {
        super(false);
        setFullScreenEnabled(true);
    }

    public final void enableDoubleBuffer(boolean db) {
        doubleBuffer = true;
    }

    public final Display getDisplay() { return display; }
    public final void setDisplay(Display display) {
        this.display = display;
        if (display != null)
            display.setCurrent(this);
    }

    private void showCanvas(){
        if (display != null)
            display.setCurrent(this);
    }

    public final void goBack() {
        // backScreen is the screen handed to stopGame; without it, or without a display, the
        // midlet is destroyed.
        if (backScreen != null && display != null) { // Позвращаемся на предыдущий экран
            display.setCurrent(backScreen);
        } else Engine.midlet.notifyDestroyed(); // Нет предыдущего экрана
    }

    /**
     * Останавливает вывод игрового экрана и принудительно закрывает процесс работы.
     */
    public final void stopGame(Displayable d) {
        // Returns silently until run has seen ready, so a stop requested during start-up is
        // dropped here.
        if (!ready) return;
        backScreen = d;
        if (listener != null) showCanvas();

        stopFlag = true;
        // Unpaused, the loop sits in wait(), so it must be notified to see stopFlag; paused, it
        // checks the flag between catch-up batches.
        if (!paused) {
            synchronized (this) {
                notify();
            }
        }
        new Thread(new ScreenResetTask(this)).start();
    }


    private void logException(Exception e,String log) {
        logError(log + " " + e);
    }

    public final void showLog() {
        ensureLog();
        display.setCurrent(errorsList);
    }

    /**
     * Builds the log list once with switch, back and exit commands routed to commandAction; every
     * log method and showLog call it first.
     */
    private void ensureLog() {
        if (errorsList==null) {
            errorsList = new List("Log", Choice.IMPLICIT);
            errorsList.addCommand(switchCommand);
            errorsList.addCommand(back);
            errorsList.addCommand(exitCommand);
            errorsList.setCommandListener(this);
        }
    }

    public final void logInfo(String s) {
        ensureLog();
        System.out.println("[INFO] " + s);
        // Inserting at index 0 keeps the newest entry at the top of the list.
        errorsList.insert(0,"[I] "+s,null);
    }

    public final void logWarn(String s) {
        ensureLog();
        System.out.println("[WARN] " + s);
        errorsList.insert(0,"[W] "+s,null);
    }

    public final void logDebug(String s) {
        ensureLog();
        System.out.println("[DEBUG] " + s);
        errorsList.insert(0,"[D] "+s,null);
    }

    /**
     * Besides logging, this forces the crashed state: the current pause value is saved and paused
     * set to false so the loop falls back to waiting for notifies, held keys are cleared, and the
     * log stays shown until Back restores things.
     */
    public final void logError(String s) {
        ensureLog();
        System.out.println("[ERROR] " + s);
        errorsList.insert(0,"[E] "+s,null);
        crashed = true;
        savedPause = paused;
        paused = false;
        Engine.clearKeys();
        showLog();
    }


    private boolean    fullScreen = true;

    /**
     * Установка полноэкранного режима для испльзования всего экрана телефона. <br>
     * @param mode - включить полноэкранный режим если <code>true</code>
     * и отключить, если <code>false</code>.
     */
    public final void setFullScreenEnabled(boolean mode) {
        fullScreen = mode;
        setFullScreenMode(fullScreen);
    }

    // ////////////////////////////////////////////////////////////
    // ///////////////////////// Событие на нажатие кнопки
    // ///////////////////////////////////////////////////////////
    /**
     * Перегрузка пользователського события при нажатии кнопки в ёкране ввода TextBox
     */
    public final void commandAction(Command c, Displayable d) {  //next for errors or log boxes
        // Every command ends with notifyAll, so besides its own action each one releases a thread
        // blocked in askInput and, in unpaused mode, lets the game loop run one step.
        if (d == box) {
            // For the text box, Ok stores the typed text and Cancel stores null; askInput returns
            // whichever was stored.
            if (c == ok) { // Эта кнопка используется для подтверждения ввода
                // для передачи управления
                    boxText = box.getString();
            } else {
                if (c == cancel) { // Данная кнопка используется если пользователь уходит назад по иерархии
                    boxText = null;
                }
            }
        } else if(d== errorsList || d== settingsBox){
            // Back leaves a crash: the flag is cleared and the saved pause state restored before
            // the canvas returns.
            if(c == back){
                if(crashed){
                    crashed = false;
                    paused = savedPause;
                }
                showCanvas();
            }else{
                if(c == exitCommand){
                    stopGame(null);
                    Engine.midlet.notifyDestroyed();// Нет предыдущего экрана
                }
            }
        }

        // Ok on the settings form applies the fields: a delay that is not a number or not above
        // zero is ignored, e.g. "0" keeps the old delayMil.
        if ((d == settingsBox)&&(c==ok)){
            try {
                int delay = Integer.parseInt(delayField.getString());
                if (delay > 0) delayMil = delay;
            } catch (NumberFormatException e) {
            }
            // Choice index 1 is "true" and 0 is "false" in both popups.
            doubleBuffer = doubleBufferChoice.getSelectedIndex()==1?true:false;
            // Full-screen mode changes only when the choice differs from the current mode.
            if (scrollChoice.getSelectedIndex()==1&&!fullScreen){
                setFullScreenEnabled(true);
            }else {
                if (scrollChoice.getSelectedIndex()==0&&fullScreen){
                    setFullScreenEnabled(false);
                }

            }

            showCanvas();
        }

        
        if ((d == settingsBox)&&(c==switchCommand)) {
            showLog(); // если нажали на  switchCommand
        } else {
            if ((d == errorsList)&&(c==switchCommand)) {
                // The form is built on the first switch from the log and kept, so later visits
                // show the values last entered there rather than re-read settings.
                if (settingsBox == null) {
                    settingsBox = new Form("MGE Settings");
                    settingsBox.addCommand(switchCommand);
                    settingsBox.addCommand(back);
                    settingsBox.addCommand(exitCommand);
                    settingsBox.addCommand(ok);
                    settingsBox.setCommandListener(this);
                    // Limited to three numeric characters, so the delay can be at most 999 ms.
                    delayField = new TextField("Frame Delay",""+delayMil,3,TextField.NUMERIC);
                    settingsBox.append(delayField);
                    doubleBufferChoice = new ChoiceGroup("Double Buffer",Choice.POPUP,new String[]{"false","true"},null);
                    doubleBufferChoice.setSelectedIndex(doubleBuffer?1:0,doubleBuffer);
                    settingsBox.append(doubleBufferChoice);
                    scrollChoice = new ChoiceGroup("FullScreen",Choice.POPUP,new String[]{"false","true"},null);
                    scrollChoice.setSelectedIndex(fullScreen?1:0,fullScreen);
                    settingsBox.append(scrollChoice);
                }
                display.setCurrent(settingsBox);
            }
        }
        
        synchronized (this) {
            notifyAll();
        }
    }
    private TextField delayField = null;
    private ChoiceGroup doubleBufferChoice = null;
    private ChoiceGroup scrollChoice = null;
    private Form settingsBox = null;

    private boolean savedPause;

    /**
     * Отображение окна для рапросов пользователя (данные ввода)
     * @param title - заголовок
     * @param value- начальное значение (текущее)
     * @return результат введеный пользователем
     */
    public final String askInput(String title, String value, int fieldType, int constraints) {
        // The fieldType argument goes where TextBox takes its maximum size. A new box is built and
        // shown when none exists; an existing one is refitted but not put on screen here.
        if (box == null) {
            box = new TextBox(title, value, fieldType, constraints);
            box.setCommandListener(this);
            box.addCommand(ok);
            box.addCommand(cancel);
            Display.getDisplay(Engine.midlet).setCurrent(box);
        } else {
            box.setTitle(title);
            box.setString(value);
            box.setMaxSize(fieldType);
            box.setConstraints(constraints);
        }
        // Blocks the caller until something notifies this monitor; Ok and Cancel do, but so does
        // any other command, in which case boxText keeps its previous value. Called on the thread
        // that delivers commands, commandAction could not run to wake it.
        synchronized (this) {
            try {
                wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Dropping the box means the next call builds a new one.
        if (box != null) {
            box.removeCommand(ok);
            box.removeCommand(cancel);
            box = null;
        }
        Display.getDisplay(Engine.midlet).setCurrent(this);

        return boxText;
    }

    public final void setListener(Main listener) {
        this.listener = listener;
    }

    private Main       listener = null;

    public final boolean isPaused() {
        return paused;
    }
    public final void setPaused(boolean on) {
        paused = on;
    }

    /**
     * Провести инициализацию игрового окйра и запуститьь его отображение.
     *
     *
     */
    public final void startGame(byte frameId) {

        nextGameFrame = frameId;
        // Fixed size of the scene table: ids passed to startGame and setNextGameFrame must be 0 to
        // 3, since they index gameFrames.
        int count = 4;
        System.out.println("Engine.gameFrameCreator.getGameFrameCount() = "+count);

        gameFrames = new Scene[count];
        if (doubleBuffer){
            buffer = Image.createImage(Engine.screenWidth,Engine.screenHeight);
            g = buffer.getGraphics();
        }
        new Thread(this).start();
    }

    public final void stopAndWait() {
        // stopFlag is set before the ready check, so a loop still starting up exits as soon as it
        // has loaded its first scene.
        stopFlag = true;
        if (!ready) return;
        synchronized (this) {
            // Wakes the game loop, which clears instance and notifies as it ends.
            notifyAll();
            try {
                while (instance == this) wait();
            } catch (InterruptedException ex) {
            }
        }
    }


    private volatile boolean stopFlag = false;
    private static long    lastFrameTime;

    private static int          SLEEP = 10;
    private static int          counter = 0;
    private static long    startTime;

    public boolean active = false;


    public final void run() {
        // Start-up poll in 100 ms slices until drawFrame sets ready, which needs the canvas to be
        // shown and painted.
        while (!ready) {
            synchronized (this) {
                try {
                    wait(100);
                } catch (InterruptedException ex1) {
                }
            }
        }

        setNextGameFrame(nextGameFrame);
        mainCycle:
        while (!stopFlag) {
            // simple motion cycle
            if (!paused) {
                // Unpaused pass: blocks until a key press, key repeat or command notifies, then
                // runs exactly one update and one synchronous repaint.
                synchronized (this) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                    }
                }
                updateFrame();
                if (stopFlag) break mainCycle;
                repaint();
                serviceRepaints();
                if (!stopFlag) continue;
            }
            // Peremotka begin
            // начало перемотки
            lastFrameTime = System.currentTimeMillis();
            try {
                Thread.sleep(sl);
            } catch (Exception e) {
            }
            while (paused) {
                startTime = System.currentTimeMillis();
                // Each pass runs one update per whole delay period since lastFrameTime; with
                // delayMil 40 and 130 ms elapsed, elapsedFrames is 3, three updates run, and
                // lastFrameTime moves on 120 ms so the 10 ms remainder counts toward the next
                // pass.
                sl = startTime - lastFrameTime;
                pause = elapsedFrames = sl / delayMil;
                // Stops mid-batch if the pause is lifted, leaving the remaining periods uncounted.
                while ((--pause) >= 0 && paused) {
                    updateFrame();
                }
                if (stopFlag)
                    break mainCycle;
                repaint();
                serviceRepaints();
                if (!paused)
                    break; // Конец цикла перемотки
                // Отправляем сдвиг последнего кадра
                lastFrameTime += elapsedFrames * delayMil; // Сдвигаем на время прошедшее от предыдущего кадра до текущего, кратное задержке, чтобы в догонку за коэфициентом досчитывать события.
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                }
            }
        }
        // Teardown: loading id -1 drops the current scene and hands its resource list to the
        // reference counts.
        setNextGameFrame((byte)-1);
        curGameFrame = null;
        curGameFrameId = -1;
        gameFrames = null;

        // Clearing instance ends stopAndWait's wait loop and lets getInstance build a new canvas.
        instance = null;
        System.gc();

        // отпускаемся ждунов
        synchronized (this) {
            notify();
        }
        System.out.println("ok");
        ready = false;
    }

    /**
     * Static scratch values for the paused catch-up timing.
     */
    private static long sl;
    private static long pause;
    private static long elapsedFrames;

    /**
     * Синхронный запрос на создание игрового окна с заданным идентификатором.
     * Метод позволяет сменить окна между разными частями приложения
     * @param id идентификатор окна
     */
    public final void setNextGameFrame(byte id) {
        // Order matters: the loading screen is painted, the old scene's resource list is read
        // before the scene is dropped, the new scene is created and its list read, counts are
        // updated from both lists, resources are unloaded and loaded to match, and only then is
        // the new scene initialised.
        System.out.println("\nSeting game frame " + id);
        // Requesting the scene already current does nothing, so it is not rebuilt.
        if (curGameFrameId == id) return;

        changingFrame = true;
        if (listener != null) listener.startLoading();

        repaint();
        serviceRepaints();

        byte[] oldRes = null;
        byte[] newRes = null;

        if (curGameFrameId != -1) {
            System.out.println("Deleting current frame...");
            oldRes = curGameFrame.getData();
            System.out.println("curGameFrame.getNecessaryResource()...OK");
            gameFrames[curGameFrameId] = null; // Is it really necessary? may be GC will do it for me?
            System.out.println("vGameFrame[curGameFrameId] = null...OK");
            System.out.println("curGameFrame.cleanup()...OK");
            curGameFrame = null;
            System.gc();
            System.out.println("OK");
        }

        curGameFrameId = id;
        if (id != -1) {
            System.out.println("Creating new frame...");
            //deal with module
            curGameFrame = Engine.app.createModule(id);
            gameFrames[curGameFrameId] = curGameFrame;
            newRes = curGameFrame.getData();

            System.out.println("Creating new frame... OK");
        } else {
            curGameFrame = null;
        }

        System.out.println("ResManager.updateRCount...");
        // updateRefCounts receives both lists; updateResources then acts only on the resulting
        // counts.
        ResourceLoader.updateRefCounts(oldRes, newRes);
        System.out.println("OK");


        updateResources();

        if (curGameFrame != null) {
            curGameFrame.init();
        }

        changingFrame = false;

        repaint();
        serviceRepaints();

        // Resetting lastFrameTime keeps loading time from being replayed as catch-up updates in
        // paused mode.
        lastFrameTime = System.currentTimeMillis();
    }


    // добавить обновление ресурсов в отдельном потоке. обязательно только для тяжелых ресурсов
    private void updateResources() {

        // Unloads everything whose count is zero before loading anything, so memory is freed
        // first; after each slot a repaint lets the listener show progress while changingFrame
        // holds.
        for (int i = 0; i < ResourceLoader.resources.length; ++i) {
            if (ResourceLoader.refCounts[i] == 0 && ResourceLoader.resources[i] != null)
                ResourceLoader.resources[i].unload();
        }
        System.gc();
        for (int i = 0; i < ResourceLoader.resources.length; ++i) {
            System.gc();
            if (ResourceLoader.refCounts[i] > 0 && ResourceLoader.resources[i] != null && !ResourceLoader.resources[i].isLoaded())
                ResourceLoader.resources[i].load();

            repaint();
            serviceRepaints();
        }
    }



    // ////////////////////////////////////////////////////////////
    // ///////////////////////// вывод на экран
    // ///////////////////////////////////////////////////////////
    /**
     * Перегрузка метода отрисовки с использованием пользовательской логики
     * @param gH Graphics - класс для отрисовк иэлементов игры
     */
    public final void paint(Graphics gH) {
        // Nothing is drawn after a crash, leaving the log screen in charge.
        if (crashed) return;
        if (this.doubleBuffer){
            if(g!=null &&buffer!=null){
                drawFrame(g);
                gH.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);
            }else{
                // The buffer is missing when double buffering was off at startGame and later
                // turned on in settings.
                buffer = Image.createImage(Engine.screenWidth,Engine.screenHeight);
                g = buffer.getGraphics();
                drawFrame(g);
                gH.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);
            }
        }else {
            drawFrame(gH);
        }
    }

    private void drawFrame(Graphics g){
        if (changingFrame) {
            // Paint errors go through logError, which sets crashed and so stops further painting.
            if (listener != null) try{ listener.paint(g); }catch(Exception e){logException(e,"ChangeFrameListener.paint()");}
        } else {
            if (curGameFrame != null) try{ curGameFrame.paint(g); }catch(Exception e){logException(e,"GameFrame.paint()");}
            else
                ready = true;

        }
    }

    /**
     * Обновление данных об игровом состоянии
     */
    private void updateFrame() {
        if (crashed) return;
        if (curGameFrame != null) {
            try {
                curGameFrame.update();
            } catch (Exception e) {
                // A failing update logs three error lines; the first sets crashed, so later
                // updates are skipped until Back.
                logError("GF.action() ex - " + curGameFrameId);
                logError("ex=" + e);
                logError("exm=" + e.getMessage());
            }
        }
    }

    /**
     * Обработка нажатия кнокпи.
     * @param keyCode код нажатой клавиши
     */
    public final void keyPressed(int keyCode) {
        // The key is recorded in Engine before waking the loop, so the update it triggers sees it;
        // paused mode needs no wake-up.
        Engine.pressKey(keyCode);
        if (!paused) {
            synchronized(this){
                notify();
            }
        }
    }
    /**
     * Repeats wake the loop without recording a new key press.
     */
    protected final void keyRepeated(int keyCode) {
        if (!paused) {
            synchronized(this){
                notify();
            }
        }
    }
    public final void keyReleased(int keyCode){
        Engine.releaseKey(keyCode);
    }

    /**
     * Goes through getInstance, so reporting before any canvas exists creates one.
     */
    public static void reportError(String error) {
        getInstance().logError(error);
    }

    public static void reportDebug(String error) {
        getInstance().logDebug(error);
    }

}
