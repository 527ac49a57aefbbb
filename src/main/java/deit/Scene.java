package deit;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * Behaviour for game states
 * 
 */

public class Scene {
   /**
    * Called when the scene stops being shown.
    */
   public void onHide() {
   }

   /**
    * Scene-specific data; null when there is none.
    */
   public byte[] getData() {
      return null;
   }

   public void paint(Graphics g) {
   }

   public void onShow() {
   }
}
