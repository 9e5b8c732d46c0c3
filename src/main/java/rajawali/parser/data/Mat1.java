package rajawali.parser.data;

/**
 * A model's base file: the name of its .vasc file, the material count and the materials.
 */
public class Mat1 {

	public String vasc;
	public MetaData metadata;
	public ModelMaterial[] materials;

}
