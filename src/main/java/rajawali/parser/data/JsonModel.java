/*
 * Public-field holder for a model's geometry arrays, materials and metadata.
 */
package rajawali.parser.data;

public class JsonModel {

	public float[] vertices;
	public int[] faces;
	public float[][] uvs;
	public int[] normals;
	public ModelMaterial[] materials;
	public MetaData metadata;

}
