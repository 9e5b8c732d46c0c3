/*
 * Holds a two-component x, y scale and a needUpdate flag.
 */
package rajawali.parser.data;

public class NormalScale {
	public float x;
	public float y;
	public boolean needUpdate;
}
