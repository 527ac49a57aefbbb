package deit;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * Behaviour for game states
 * 
 */

public class Scene {
   /**
    * Called once, when the scene has been made the current one and its resources are loaded.
    */
   public void init() {
   }

   /**
    * Scene-specific data; null when there is none.
    */
   public byte[] getData() {
      return null;
   }

   public void paint(Graphics g) {
   }

   /**
    * Called once per frame, to handle the keys and move the scene on.
    */
   public void update() {
   }
}
