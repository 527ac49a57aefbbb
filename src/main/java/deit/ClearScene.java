/*
 * Scene that lists the resources it needs and, on an action with no sender, deletes the "rc"
 * setting.
 */
package deit;

import javax.microedition.lcdui.Graphics;

/**
 * Scene that paints the whole screen black
 */
public final class ClearScene extends Scene implements ActionListener {
   /**
    * The three resource ids this scene needs.
    */
   public final byte[] getData() {
      return new byte[]{Constants.blankSceneResource, 0, Constants.blankSceneExtraResource};
   }

   public final void init() {
   }

   public final void onAction(Component sender, byte eventCode) {
      // A null sender is the only case acted on.
      if (sender == null) {
         SettingsManager.getInstance().removeValue("rc");
      }

   }

   public final void paint(Graphics g) {
      Engine.clipToViewport(g);
      g.setColor(0);
      g.fillRect(0, 0, Engine.getScreenWidth(), Engine.getScreenHeight());
   }

   public final void update() {
   }
}
