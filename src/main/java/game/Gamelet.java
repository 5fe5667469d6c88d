package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameApp;

public class Gamelet extends MIDlet {
    public static Gamelet instance;
    public GameApp canvas;

    public void startApp() {
        // startApp runs again when the app resumes: the canvas and its thread go on.
        if (canvas != null)
            return;
        // Set before the canvas thread starts, because run() ends by calling notifyDestroyed
        // through this field.
        instance = this;
        canvas = new GameApp();
        // 把画布提交到设备显示屏
        Display.getDisplay(this).setCurrent(canvas);
        // 为我们的画布开启一个线程
        new Thread(canvas).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        instance = null;
    }

}
