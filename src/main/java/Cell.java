/**
 * Positioned drawable unit; subclasses supply its size and paint it at posX, posY.
 */
abstract class Cell {
	protected int posX;
	protected int posY;

	Cell(int x, int y) {
		posX = x;
		posY = y;
	}

	abstract int getHeight();
	abstract int getWidth();
	abstract void paint(TranslatedGraphics g, boolean isCurrent);
}
