/*
 * Font task that reads its metrics and a 256-entry table mapping character codes to glyph indices
 * from a resource stream, and measures text using the glyph widths held in ResourceLoader.offsets.
 */
package deit;

import java.io.DataInputStream;

/**
 * Font whose glyph table is filled by load() and freed by unload(); it is loaded while the table
 * is there.
 */
public final class BitmapFont extends Task {
   /**
    * Glyph index per character code 0-255, -1 where the font has none; null while unloaded.
    */
   public int[] glyphs = null;
   public int lineHeight = 9;
   public int spacing = 3;
   public int spaceWidth = 1;

   public final void unload() {
      this.glyphs = null;
      System.gc();
   }

   public final void load() {
      System.out.println("Laod font " + this.name + "");
      this.glyphs = new int[256];

      for(int i = 0; i < 256; ++i) {
         this.glyphs[i] = -1;
      }

      try {
         // Stream layout: three metric bytes, a short count, count pairs of code byte and glyph
         // short, then three metric bytes that replace the first three.
         DataInputStream in = new DataInputStream(ResourceLoader.openStream(this.name));
         this.lineHeight = in.readByte();
         this.spacing = in.readByte();
         this.spaceWidth = in.readByte();
         short count = in.readShort();

         for(int i = 0; i < count; ++i) {
            byte code = in.readByte();
            // Signed bytes are mapped to 0-255, so code -1 lands at 255.
            this.glyphs[code < 0 ? code + 256 : code] = in.readShort();
         }

         this.lineHeight = in.readByte();
         this.spacing = in.readByte();
         this.spaceWidth = in.readByte();
         in.close();
         System.out.println("Laod font " + this.name + " - OK");
      } catch (Exception e) {
         System.out.println("Laod font " + this.name + " - ERROR");
         System.out.println("ResourceFont.Load() : exception " + e);
      }

   }

   public final boolean isLoaded() {
      return this.glyphs != null;
   }

   public final int measure(String text) {
      text = Engine.remapText(text);
      int maxWidth = 0;
      int penX = 0;

      for(int charIndex = 0; charIndex < text.length(); ++charIndex) {
         // Each remapped char is taken as its single-byte code, whatever the platform encoding.
         char c = text.charAt(charIndex);
         int glyphIndex = 0;

         try {
            // Codes 256 and up are measured as '?'; while glyphs is null every lookup throws and
            // the char is skipped, so an unloaded font measures 0.
            glyphIndex = this.glyphs[c < 256 ? c : '?'];
         } catch (Exception e) {
            GameScreen.getInstance().logError("stringWidth () Exception");
            continue;
         }

         // A newline ends a line; the widest line is returned.
         if (c == '\n') {
            if (maxWidth < penX) {
               maxWidth = penX;
            }

            penX = 0;
         } else if (c != ' ' && glyphIndex != -1) {
            // Bits 8-15 of the glyph's offsets entry are its width, and each glyph adds width plus
            // spacing: "ab" with widths 4 and 5 and spacing 3 gives 15.
            penX += (ResourceLoader.offsets[glyphIndex] >> 8 & 255) + this.spacing;
         } else {
            penX += this.spaceWidth + this.spacing;
         }
      }

      if (maxWidth < penX) {
         maxWidth = penX;
      }

      return maxWidth;
   }
}
