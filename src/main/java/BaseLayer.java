import javax.microedition.lcdui.Graphics;

public abstract class BaseLayer {
   protected BaseLayer() {
   }

   public void paint(Graphics graphics) {
      this.drawLayer(graphics, 0, 0, 0);
   }

   public abstract void drawLayer(Graphics graphics, int x, int y, int flags);

   public abstract int columnOffset(int index);

   public abstract int rowOffset(int index);

   public abstract int columnSpan(int index);

   public abstract int rowSpan(int index);

   public int getBoxes(int flip, BoundingBox[] out, int group) {
      return 0;
   }

   public int getBoxCount() {
      return 0;
   }
}
