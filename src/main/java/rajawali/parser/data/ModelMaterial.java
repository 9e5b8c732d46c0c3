/*
 * Holds one material's debug fields, ambient, diffuse and specular colour arrays, lighting scalars
 * and texture map names.
 */
package rajawali.parser.data;

public class ModelMaterial {

	public String DbgName;
	public int DbgIndex;
	public int DbgColor;
	public float[] colorAmbient;
	public float[] colorDiffuse;
	public float[] colorSpecular;
	public float specularCoef;
	public int illumination;
	public float opticalDensity;
	public String mapDiffuse;
	public String mapBump;
	public String mapSpecular;

}
