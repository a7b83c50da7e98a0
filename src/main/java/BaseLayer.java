/*
 * Abstract drawable layer whose subclasses draw at a position with a flip value and report column
 * and row offsets and spans for each flip; paint draws at the origin with flip 0.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseLayer {
   protected BaseLayer() {
   }

   public void paint(Graphics graphics) {
      this.drawLayer(graphics, 0, 0, 0);
   }

   public abstract void drawLayer(Graphics graphics, int x, int y, int flip);

   public abstract int columnOffset(int flip);

   public abstract int rowOffset(int flip);

   public abstract int columnSpan(int flip);

   public abstract int rowSpan(int flip);

   /**
    * The base layer writes no boxes into out and reports zero of them.
    */
   public int getBoxes(int flip, BoundingBox[] out, int group) {
      return 0;
   }

   public int getBoxCount() {
      return 0;
   }
}
