/*
 * Loads a model's material data and textures over HTTP and applies them as Rajawali materials to
 * the children of an Object3D. The constructor decodes six cube-map bitmaps and starts the base
 * JSON download. That callback then starts the "materials" list download and the texture downloads
 * into the app's files directory. The callbacks update the shared volatile counters numTextures
 * and loadedTextures and the mat2Ready flag. addMaterials spins until those show that everything
 * has finished, then builds one Material per child from matDefHash.
 */
package rajawali.parser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import rajawali.Object3D;
import rajawali.materials.Material;
import rajawali.materials.methods.DiffuseMethod;
import rajawali.materials.methods.SpecularMethod;
import rajawali.materials.textures.ATexture;
import rajawali.materials.textures.AlphaMapTexture;
import rajawali.materials.textures.CubeMapTexture;
import rajawali.materials.textures.NormalMapTexture;
import rajawali.materials.textures.SpecularMapTexture;
import rajawali.materials.textures.Texture;
import rajawali.parser.data.Mat1;
import rajawali.parser.data.ModelMaterial;
import rajawali.parser.data.MyMaterial;

public class LoaderMaterial {

	private static final String TAG = "LoaderMaterial";
	private Context context;
	private String url;
	private ObjectMapper mapper;
	private Mat1 m1;
	private String mat2String;
	/**
	 * Keyed by ModelMaterial.DbgIndex, while setMaterial looks entries up by child position, so
	 * child i receives the definition whose DbgIndex is i.
	 */
	private HashMap<Integer, MaterialDef> matDefHash;
	private CubeMapTexture cubeMapTexture;
	/**
	 * Decoded once in the constructor and shared by every CubeMapTexture that setMaterial creates.
	 */
	private Bitmap[] cubemapBitmaps;
	private String dirName;
	private MyMaterial[] jsonMaterialArray;
	/**
	 * Counts texture references, not distinct files: one material with both a bump and a diffuse
	 * map adds 2, and a file shared by two materials is counted twice.
	 */
	private volatile int numTextures = 0;
	/**
	 * Starts at -1 so that the wait in addMaterials cannot pass while numTextures is still 0
	 * before counting has begun. It becomes 0 when the first texture is counted, or when there is
	 * nothing to load.
	 */
	private volatile int loadedTextures = -1;
	private int[] cubemaps;
	/**
	 * Set true after mergeMaterials and on every failure path, so a failed download ends the wait
	 * instead of blocking it.
	 */
	private volatile boolean mat2Ready = false;
	
	public LoaderMaterial(Context context, String url, String dirName, int[] cubemaps) {
		this.context = context;
		// The base file is fetched from url plus dirName, and the list and textures from below it:
		// url "A/" with dirName "car" gives base "A/car", list "A/car/materials" and textures
		// "A/car/<name>".
		this.url = url + dirName;
		this.dirName = dirName;
		this.cubemaps = cubemaps;
		// cubemaps must be assigned before this call. matDefHash is created before loadBaseJson so
		// that the download callbacks find it.
		initCubemap();
		matDefHash =  new HashMap<Integer, LoaderMaterial.MaterialDef>();
		loadBaseJson();
	}
	
	
	
	/**
	 * cubemaps must hold at least six resource ids, read in index order. RGB_565 drops the alpha
	 * channel and uses two bytes per pixel.
	 */
	private void initCubemap() {
		cubemapBitmaps = new Bitmap[6];
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		for (int i = 0; i < 6 ; i++) 
			cubemapBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), cubemaps[i], options);
	}



	public void addMaterials(Object3D object) {

		// Blocks the calling thread until every counted texture has finished (downloaded, already
		// on disk or rejected) and mergeMaterials has filled matDefHash, or until a download of
		// the base file or material list has failed.
		while (numTextures != loadedTextures || !mat2Ready) {
			// wait.
		}

		// Children match definitions by position only. A child with no definition gets a random
		// colour, and a TextureException for one child is printed while the loop moves on to the
		// next.
		for (int i = 0; i < object.getNumChildren(); i++) {
			try {
				setMaterial(object.getChildAt(i), i);
			} catch (ATexture.TextureException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void loadMateriaJson() {
		mapper = new ObjectMapper();
		// Extra fields in the list JSON are ignored instead of failing the parse.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		Ion.with(context).load(url + "/" + "materials")
		.asString()
		.setCallback(new FutureCallback<String>() {
		    @Override
		    public void onCompleted(Exception e, String s) {
		        if (e != null) {
		        	e.printStackTrace();
		        	// With matDefHash left empty, addMaterials goes on and colours every child
		        	// randomly.
		        	mat2Ready = true;
		        	return;
		        }

		        Log.i(TAG, "download mat2 done");
		        mat2String = s;
		        try {
					// A parse failure leaves jsonMaterialArray null, which the check below turns
					// into mat2Ready without merging.
					jsonMaterialArray = mapper.readValue(mat2String, MyMaterial[].class);
				} catch (JsonMappingException e1) {
					e1.printStackTrace();
				} catch (JsonParseException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		        
		        if (jsonMaterialArray != null)
		        	mergeMaterials();
		        else
		        	mat2Ready = true;
		    }
		});

		
		
	}

	/**
	 * For each list entry, takes the first base material with the same DbgName. Entries without a
	 * match are dropped, and a later entry sharing a DbgIndex overwrites the earlier one.
	 */
	private void mergeMaterials() {

		
		for (MyMaterial jsonMaterial : jsonMaterialArray) {
			MaterialDef matDef = new MaterialDef();
			ModelMaterial modelMaterial = null;
			for (ModelMaterial m : m1.materials) {
				if (jsonMaterial.DbgName.equals(m.DbgName)) {
					modelMaterial = m;
					break;
				}
			}

			matDef.name = jsonMaterial.DbgName;
			matDef.diffuseColor = jsonMaterial.color;
			matDef.specularColor = jsonMaterial.specular;
			// The two packed colour ints are added as plain integers, not channel by channel.
			matDef.ambientColor = jsonMaterial.ambient
					+ jsonMaterial.emissive;
			matDef.alpha = jsonMaterial.opacity;
			matDef.transparent = jsonMaterial.transparent;
			matDef.specularCoefficient = jsonMaterial.shininess;
			matDef.reflectivity = jsonMaterial.reflectivity;
			matDef.type = jsonMaterial.type;
			
			if (modelMaterial != null && modelMaterial.mapDiffuse != null)
				matDef.diffuseTexture = modelMaterial.mapDiffuse;
			if (modelMaterial != null && modelMaterial.mapBump != null)
				matDef.bumpTexture = modelMaterial.mapBump;
			if (modelMaterial != null && modelMaterial.mapSpecular != null)
				matDef.specularColorTexture = modelMaterial.mapSpecular;
			if (modelMaterial != null)
				matDef.index = modelMaterial.DbgIndex;

			if (modelMaterial != null)
				matDefHash.put(modelMaterial.DbgIndex, matDef);

		}
		// Set only after the whole loop, so addMaterials never reads a half-filled map.
		mat2Ready  = true;
	}

	private void setMaterial(final Object3D object, final int index)
			throws ATexture.TextureException {

		MaterialDef matDef = matDefHash.get(index);
		boolean matHasTextures = (matDef != null && matDef.diffuseTexture != null);
		boolean matHasNormalTexture = (matDef != null && matDef.bumpTexture != null);
		// The comparison is on signed ints, where 0xff000000 is -16777216: opaque black 0xff000000
		// fails, while 0xff000001 and any value without the top bit set, such as 0x111111, pass.
		boolean matHasSpecularLighting = (matDef != null
				&& matDef.specularColor > 0xff000000 && matDef.specularCoefficient > 0);
		boolean matHasSpecularTexture = (matDef != null && matDef.specularColorTexture != null);
		boolean matHasCubeMap = (matDef != null && matDef.reflectivity > 0);
		boolean matIsGlowing = (matDef != null && matDef.type.equals("MeshBasicMaterial"));

		Material mat = new Material();
		mat.enableLighting(true);
		mat.setDiffuseMethod(new DiffuseMethod.Lambert());
		if (matDef != null) {
			if (matDef.alpha < 0.5f) {
				matDef.diffuseColor = 0x000000;
				// Any definition with opacity below 0.5 is drawn as black at alpha 0.1.
				matDef.alpha=0.1f;
			}
			int alpha = (int) (matDef.alpha * 255f);
			// Example: alpha 0.8 gives 204, shifted to 0xCC000000, then OR'd with the low 24 bits
			// of the diffuse colour.
			alpha = (alpha << 24) & 0xFF000000;
			int rgb = matDef.diffuseColor & 0x00ffffff;
			mat.setColor(alpha | rgb);
			mat.setAmbientColor(matDef.ambientColor);
		} else {
			// Yields an RGB value up to 0xFFFFFE with a zero alpha byte.
			mat.setColor((int) (Math.random() * 16777215f));
		}
		if (matHasSpecularLighting || matHasSpecularTexture) {
			SpecularMethod.Phong spec = new SpecularMethod.Phong();
			// matDef is non-null here because both flags that lead into this branch require it.
			spec.setSpecularColor(matDef.specularColor);
			spec.setShininess(matDef.specularCoefficient);
			mat.setSpecularMethod(spec);
		}
		if(matHasCubeMap) {
		
			// A new texture is built for each reflective material and named by its index; the
			// field keeps only the last one.
			cubeMapTexture = new CubeMapTexture("cubemap_"+matDef.index, cubemapBitmaps);
			cubeMapTexture.isEnvironmentTexture(true);
			// A quarter of reflectivity, capped at 0.25: reflectivity 0.6 gives 0.15 with colour
			// influence 0.85, and 2.0 gives 0.25.
			float influence = matDef.reflectivity / 4 > 0.25 ? 0.25f : matDef.reflectivity / 4;
			cubeMapTexture.setInfluence(influence); 
			mat.setColorInfluence(1 - influence);
			mat.addTexture(cubeMapTexture);
			
		}
		
		if(matIsGlowing)
			mat.enableLighting(false);
			
		// -- This is the texturing part 
		if (matHasTextures) {
			String filenameDif = cropExtension(matDef.diffuseTexture);
			// The path uses getOnlyFileName so that it matches the name under which loadTextures
			// checked the file and downloadTexture wrote it.
			String pathDif = context.getFilesDir().getAbsolutePath() + File.separator + dirName+ File.separator + getOnlyFileName(matDef.diffuseTexture);

			//decode texture size
			BitmapFactory.Options checkingOptions = new BitmapFactory.Options();
			// A bounds-only pass reads the size without allocating pixels. Either side over 1024
			// halves both, so 2048x1024 loads as 1024x512.
			checkingOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(pathDif, checkingOptions);
	
			//decode texture
			BitmapFactory.Options options = new BitmapFactory.Options();
			if(checkingOptions.outWidth > 1024 || checkingOptions.outHeight > 1024)
				options.inSampleSize = 2;

			// Returns null if the file is missing or undecodable, for instance after a failed
			// download; the material then keeps its colour alone.
			Bitmap b = BitmapFactory.decodeFile(pathDif, options);
			
			if(b != null) {
				// Only fully opaque transparent materials take their transparency from the
				// bitmap's alpha.
				if (matDef.transparent && matDef.alpha == 1.0f) {
					
					// alpha mask only when named _cut or _mask
					if (!isMask(matDef.name) && !isMask(filenameDif)) {
						// create normal texture:
						mat.addTexture(new Texture(filenameDif, b));
						// Influence 0 lets the texture replace the material colour entirely.
						mat.setColorInfluence(0);
						//create alphaTexture
						AlphaMapTexture alphaTexDif = new AlphaMapTexture(
							filenameDif + "_alpha", b);
						mat.addTexture(alphaTexDif);
					} else {
						//create alphaTexture
						AlphaMapTexture alphaTexDif = new AlphaMapTexture(
								filenameDif + "_alpha", b);
							mat.addTexture(alphaTexDif);
						
					}
				} else {
					// create normal texture:
					mat.addTexture(new Texture(filenameDif, b));
					mat.setColorInfluence(0);
				}
			}
		}
			
		if (matHasNormalTexture) {
			String filenameNor = cropExtension(matDef.bumpTexture);
			String pathNor = context.getFilesDir().getAbsolutePath() + File.separator + dirName+ File.separator + getOnlyFileName(matDef.bumpTexture);
			
			//decode texture
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			// Normal maps are always decoded at half resolution, whatever their size.
			options2.inSampleSize = 2;
			Bitmap b = BitmapFactory.decodeFile(pathNor, options2);
			if(b != null)
				mat.addTexture(new NormalMapTexture(filenameNor, b));
		}
		
		if (matHasSpecularTexture) {
			String filenameSpec = cropExtension(matDef.specularColorTexture);
			String pathSpec = context.getFilesDir().getAbsolutePath() + File.separator + dirName+ File.separator + getOnlyFileName(matDef.specularColorTexture);
			//decode texture
			BitmapFactory.Options options3 = new BitmapFactory.Options();
			// Specular maps are likewise always halved.
			options3.inSampleSize = 2;
			Bitmap b = BitmapFactory.decodeFile(pathSpec, options3);
			if(b != null)
				mat.addTexture(new SpecularMapTexture(filenameSpec, b));
		}
		
		object.setMaterial(mat);
		// This includes every definition below 0.5, which was forced to 0.1 above.
		if (matDef != null && matDef.alpha < 1.0f) {
			// transparent texture
			object.setTransparent(true);
		}

	}
	
	private boolean isMask(String name) {
		// A plain substring test, so a name like "decal_cutout" also counts as a mask.
		return name.contains("_cut") || name.contains("_mask");
	}

	private String cropExtension(final String filename) {
		Log.i(TAG, "filename: " + filename);
		// Cuts at the first dot: "wood.v2.png" becomes "wood", and a name with no dot is returned
		// unchanged.
		return filename.split("\\.")[0];
	}

	private void loadBaseJson() {
		mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		
		m1 = null;

		Log.i(TAG, "download mat1");
		Ion.with(context).load(url)
		.asString()
		.setCallback(new FutureCallback<String>() {
		    @Override
		    public void onCompleted(Exception e, String s) {
		        if (e != null) {
		        	e.printStackTrace();
		        	// Setting both the counter and the flag lets addMaterials finish when the base
		        	// file cannot be fetched.
		        	loadedTextures = 0;
		        	mat2Ready = true;
		        	return;
		        }
		        Log.i(TAG, "download mat1 done");
		        try {
					
					m1 = mapper.readValue(s, Mat1.class);
					Log.i(TAG, m1.vasc);
				} catch (JsonMappingException e1) {
					e1.printStackTrace();
				} catch (JsonParseException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		        if (m1 == null) {
		        	// nothing to wait for: addMaterials gives every child a random colour
		        	loadedTextures = 0;
		        	mat2Ready = true;
		        	return;
		        }
		        // Both downloads are started from inside this callback, because mergeMaterials and
		        // loadTextures read m1.
		        loadMateriaJson();
		        loadTextures();
		    }
		});

	}
	
	private void loadTextures() {
		// The loop bound comes from metadata.materials, so m1.materials must hold at least that
		// many entries.
		int numMaterials = m1.metadata.materials;

		for (int i = 0; i < numMaterials; i++) {
			if (m1.materials[i].mapBump != null) {
				numTextures++;
				// Moves the counter from -1 to 0 before any completion can increment it.
				if(loadedTextures == -1)
					loadedTextures++;
				// Existence is checked under the normalized name, so "tex/Wood Floor.JPG" is
				// looked for as "wood_floor.jpg"; a file already present counts as loaded at once.
				if (!new File(context.getFilesDir(), File.separator + dirName
						+ File.separator + getOnlyFileName(m1.materials[i].mapBump)).exists()) {
					downloadTexture(m1.materials[i].mapBump);
				} else {
					Log.i(TAG, m1.materials[i].mapBump + " already exists");
					loadedTextures++;
				}
			}
			if (m1.materials[i].mapSpecular != null) {
				numTextures++;
				if(loadedTextures == -1)
					loadedTextures++;
				if (!new File(context.getFilesDir(), File.separator + dirName
						+ File.separator + getOnlyFileName(m1.materials[i].mapSpecular)).exists()) {
					downloadTexture(m1.materials[i].mapSpecular);
				} else {
					Log.i(TAG, m1.materials[i].mapSpecular + " already exists");
					loadedTextures++;
				}
			}
			if (m1.materials[i].mapDiffuse != null) {
				numTextures++;
				if(loadedTextures == -1)
					loadedTextures++;
				if (!new File(context.getFilesDir(), File.separator + dirName
						+ File.separator + getOnlyFileName(m1.materials[i].mapDiffuse)).exists()) {
					downloadTexture(m1.materials[i].mapDiffuse);
				} else {
					Log.i(TAG, m1.materials[i].mapDiffuse + " already exists");
					loadedTextures++;
				}
			}
		}

		// no textures at all: mark counting as done so addMaterials does not wait forever
		if(loadedTextures == -1)
			loadedTextures = 0;

	}

	/**
	 * Every call increments loadedTextures exactly once: immediately when the path is rejected,
	 * otherwise in the callback whether the download succeeded or failed.
	 */
	private void downloadTexture(final String image) {

		File target = textureFile(image);
		if (target == null) {
			Log.w(TAG, "texture path outside " + dirName + ": " + image);
			loadedTextures++;
			return;
		}

		// The request uses the raw name from the JSON, but the file is written under the
		// normalized name.
		Ion.with(context).load(url+"/" +image)
		.write(target)
		.setCallback(new FutureCallback<File>() {
		    @Override
		    public void onCompleted(Exception e, File file) {
		        if (e != null) {
		        	e.printStackTrace();
		        }
		        loadedTextures++;
		        Log.i(TAG, "finish download: " + url + "/" +image);
		    
		    }
		});

	}

	private File textureFile(String image) {
		// Resolves image under the dirName folder, by the name setMaterial reads it under
		// (getOnlyFileName), and returns null if its canonical path leaves that folder or cannot
		// be resolved.
		File base = new File(context.getFilesDir(), File.separator + dirName);
		File file = new File(base, getOnlyFileName(image));
		try {
			String basePath = base.getCanonicalPath();
			// The trailing separator stops a sibling folder such as ".../carX/" from passing as a
			// prefix of ".../car".
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			if (!file.getCanonicalPath().startsWith(basePath))
				return null;
		} catch (IOException e) {
			return null;
		}
		return file;
	}

	/**
	 * Holds one merged definition: colours and flags from the list JSON, texture names and index
	 * from the base JSON.
	 */
	class MaterialDef {

		public String name;
		public String diffuseTexture;
		public String specularColorTexture;
		public String bumpTexture;
		public int index;
		public int specularCoefficient;
		public int ambientColor;
		public int diffuseColor;
		public float reflectivity;
		public int specularColor;
		public float alpha;
		public boolean transparent;
		public String type;

		@Override
		public String toString() {
			return "name: " + name + " bumpTexture: " + bumpTexture;
		}
	}
	
	protected String getOnlyFileName(String fileName) {
		String fName = fileName;
		// Keeps the text after the last backslash, then after the last slash, lowercases it and
		// turns whitespace into underscores: "maps\\sub/My Tex.PNG" becomes "my_tex.png".
		int pos = fName.lastIndexOf("\\");
		if (pos > -1) {
			fName = fName.substring(pos + 1, fName.length());
		}
		pos = fName.lastIndexOf("/");
		if (pos > -1) {
			fName = fName.substring(pos + 1, fName.length());
		}
		fName = fName.toLowerCase(Locale.ENGLISH);
		return fName.replaceAll("\\s", "_");
	}


}
