/*
 * Holds one public int field, materials, with no behaviour.
 */
package rajawali.parser.data;

public class MetaData {

	public int materials;

}
