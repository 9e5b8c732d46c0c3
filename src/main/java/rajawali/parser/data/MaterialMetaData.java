/*
 * Holds a material's version number, type and generator as public fields.
 */
package rajawali.parser.data;

public class MaterialMetaData {

	public float version;
	public String type;
	public String generator;
}
