/*
 * Holds a material description as public fields: identifiers, int colour values, opacity,
 * transparency and metal flags, reflectivity, and a NormalScale reference.
 */
package rajawali.parser.data;

public class MyMaterial {
	public String name;
	public String _id;
	public String type;
	public String uuid;
	public int color;
	public int ambient;
	public int emissive;
	public int specular;
	public int shininess;
	public float opacity;
	public boolean transparent;
	public float reflectivity;
	public boolean metal;
	public String modelId;
	public NormalScale normalScale;
	public String DbgName;
	public int combine;
}
