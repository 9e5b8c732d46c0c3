/*
 * Builds a Rajawali mesh from a two-step download. First it fetches a JSON descriptor (Mat1). Then
 * it reads the model text file named by that descriptor, reusing a copy already saved in a
 * per-model folder under the app's files directory. That file's number lines fill the vertex, uv,
 * normal and face arrays. parse() starts the chain and busy-waits on the volatile modelReady flag,
 * which the Ion callback threads set on success and on each handled failure. It then decodes the
 * flag-prefixed face stream into one Object3D per material.
 */
package rajawali.parser;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import rajawali.Object3D;
import rajawali.materials.Material;
import rajawali.parser.data.Mat1;
import rajawali.util.NumberParser;
import rajawali.util.Profiler;
import rajawali.util.RajLog;

/**
 * This class parses <code>.vasc</code> files.
 */
public class LoaderVasc extends AMeshLoader {
	private static final String TAG = "LoaderVasc";
	// set from the download callback thread, polled in parse()
	private volatile boolean modelReady = false;
    float[] vertices = null;
    float[] uvs = null;
    float[] normals=null;
    int[] faces=null;
    Material mat;
    ArrayList<ObjIndexData> objIndices = new ArrayList<>();
    /**
     * Model bounds gathered while reading vertices: top is the largest y and side the smallest x,
     * both starting at 0. So a model whose x values are all positive still gets side 0.
     */
    float top=0,side=0;//size of model
    
    private String dirName;
    private ObjectMapper mapper;
    Mat1 m1;
    private String url;
    private Context context;

    /**
     * The descriptor URL is url followed directly by modelName, with no separator added, and
     * dirName names the folder that caches the model file.
     */
    public LoaderVasc(Context context, String url, String modelName) {
        this.context = context;
        this.url=url+modelName;
        dirName = modelName;

        if (new File(context.getFilesDir(), "/" + dirName).isDirectory()) {
			Log.i(TAG, "directory exists");
		}
		else {
			Log.i(TAG, "directory does not exist");
			new File(context.getFilesDir(), "/" + dirName).mkdir();
		}
		Log.i(TAG, "path: "+context.getFilesDir().getAbsolutePath()+"/"+dirName);

    }

    /**
     * Reads exactly four lines, each routed by its leading keyword, so the four sections may come
     * in any order and any further lines are ignored.
     */
    private void fillArrays(BufferedReader buffer) {
        try {
            Profiler loadArrays = new Profiler("load arrays");
            String sCurrentLine;
            sCurrentLine = buffer.readLine();
            readLine(sCurrentLine);
            sCurrentLine = buffer.readLine();
            readLine(sCurrentLine);
            sCurrentLine = buffer.readLine();
            readLine(sCurrentLine);
            sCurrentLine = buffer.readLine();
            readLine(sCurrentLine);
            loadArrays.stop();
            buffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // also when the file could not be read whole, so parse() stops waiting; it then
            // finds no faces and fails
            modelReady=true;
        }
    }

    /**
     * The keyword is the text before the first space; a line whose keyword is not one of the four
     * is ignored.
     */
    private void readLine(String line) {

        int pos=0;
        int end;
        String which;
        end = line.indexOf(' ',pos);
        which=line.substring(pos,end);

        if(which.equals("vertices")){
            splitVertices(line);
        }
        if(which.equals("uvs")){
            splitUvs(line);
        }
        if(which.equals("normals")){
            splitNormals(line);
        }
        if(which.equals("faces")){
            splitFaces(line);
        }
    }

    /**
     * Line format is "vertices N v0 v1 ...": the keyword token is skipped, N sizes the array, and
     * each following value fills it. A value is taken only when a space follows it, so the last
     * number needs a trailing space to be read. Example: "vertices 6 1 2 3 -4 5 6 " gives vertices
     * [1,2,3,-4,5,6], side -4 and top 5.
     */
    private void splitVertices(String line) {
        int pre=0;
        int num=0;
        int pos=0;
        int end;
        while((end = line.indexOf(' ',pos))>=0){

            if(pre==0){
                pre++;
                pos=end + 1;
            }
            else if(pre==1){
                vertices=new float[NumberParser.parseInt(line.substring(pos, end))];
                pre++;
                pos=end + 1;
            }
            else{
                float tmp=NumberParser.parseFloat(line.substring(pos, end));
                // Every third value starting at 0 is an x component and feeds side; the next one
                // is y and feeds top.
                if(num%3==0) {
                    side=(side<tmp)?side:tmp;
                }
                if(num%3==1){
                    top=(top>tmp)?top:tmp;
                }

                vertices[num]=tmp;
                pos=end + 1;
                num++;
            }
        }
    }

    /**
     * Same "keyword count values" layout as splitVertices, filling normals; the last value also
     * needs a trailing space.
     */
    private void splitNormals(String line) {
        int pre=0;
        int num=0;
        int pos=0;
        int end;
        while((end = line.indexOf(' ',pos))>=0){
            if(pre==0){
                pre++;
                pos=end + 1;
            }
            else if(pre==1){
                normals=new float[NumberParser.parseInt(line.substring(pos, end))];
                pre++;
                pos=end + 1;
            }
            else{
                normals[num]=NumberParser.parseFloat(line.substring(pos, end));

                pos=end + 1;
                num++;
            }
        }
    }

    /**
     * Same layout, filling uvs as u,v pairs.
     */
    private void splitUvs(String line) {
        int pre=0;
        int num=0;
        int pos=0;
        int end;
        while((end = line.indexOf(' ',pos))>=0){
            if(pre==0){
                pre++;
                pos=end + 1;
            }
            else if(pre==1){
                uvs=new float[NumberParser.parseInt(line.substring(pos, end))];
                pos=end + 1;
                pre++;
            }
            else{
                uvs[num]=NumberParser.parseFloat(line.substring(pos, end));

                pos=end + 1;
                num++;
            }
        }
    }

    /**
     * Same layout, filling faces with the integer stream that parse() decodes.
     */
    private void splitFaces(String line) {
        int pos=0;
        int end;
        int pre=0;
        int count=0;
        while((end = line.indexOf(' ',pos))>=0){
            if(pre==0){
                pre++;
                pos=end + 1;
            }
            else if(pre==1){
                faces=new int[NumberParser.parseInt(line.substring(pos, end))];
                pos=end + 1;
                pre++;
            }
            else{
                faces[count]=NumberParser.parseInt(line.substring(pos, end));
                pos=end + 1;
                count++;
            }
        }
        // Marks the model ready as soon as the faces line is stored.
        modelReady=true;
    }

    /**
     * Downloads the descriptor as a string and maps it onto Mat1, ignoring unknown JSON fields. On
     * success, loadModelData runs on the Ion callback thread. A download error or a failed mapping
     * sets modelReady so parse() stops waiting.
     */
    private void loadBaseJson(){
        mapper = new ObjectMapper();
        //ignore unknown fields in the json
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		m1=null;

		Log.i(TAG,"download mat1");
		Ion.with(context).load(url)
		.asString()
		.setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception e, String m) {
				if(e != null) {
					e.printStackTrace();
					modelReady = true;
					return;
				}
				Log.i(TAG, "download mat1 done");
				try {
					m1 = mapper.readValue(m, Mat1.class);
				} catch (JsonMappingException e2) {
					e2.printStackTrace();
				} catch (JsonParseException e2) {
					e2.printStackTrace();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				if(m1 == null) {
					modelReady = true;
					return;
				}
				loadModelData();
			}
		});
    }

    /**
     * Resolves a name from the descriptor inside the model folder by comparing canonical paths. A
     * name such as "../x" that resolves outside the folder throws. So does a name that resolves to
     * the folder itself, because the path must begin with the base path plus a separator.
     */
    private File modelFile(String name) throws IOException {
		File base = new File(context.getFilesDir(), File.separator+dirName);
		File file = new File(context.getFilesDir(), File.separator+dirName+File.separator+name);
		String basePath = base.getCanonicalPath();
		if (name == null || !file.getCanonicalPath().startsWith(basePath + File.separator)) {
			throw new IOException("model file outside model directory: " + name);
		}
		return file;
    }

    /**
     * If the model file is already cached it is read directly; otherwise it is downloaded into the
     * model folder first. An existing file is never fetched again.
     */
    private void loadModelData(){
		Profiler modelDownloadProfiler = new Profiler("modelDownloadProfiler");
		final File target;
		try {
			target = modelFile(m1.vasc);
		} catch (IOException e) {
			e.printStackTrace();
			modelReady = true;
			return;
		}
		if(!target.exists()) {
			// The model URL is the descriptor URL, a slash, then the file name from the
			// descriptor; gzip is requested.
			Ion.with(context).load(url+"/"+m1.vasc)
			.setHeader("Accept-Encoding", "gzip")
			.write(target)
			.setCallback(new FutureCallback<File>() {
				@Override
				public void onCompleted(Exception e, File file) {
					if(e != null) {
						e.printStackTrace();
						modelReady = true;
					}
					else {
						modelDownloadProfiler.stop();
		                BufferedReader buffer = null;
		                try {
		                    buffer = new BufferedReader(new FileReader(file));
		                } catch (FileNotFoundException e1) {
		                    e1.printStackTrace();
		                    modelReady = true;
		                    return;
		                }
		                fillArrays(buffer);
					}
				}
			});


		} else {
            BufferedReader buffer = null;
            try {
                buffer = new BufferedReader(new FileReader(target));
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                modelReady = true;
                return;
            }
            fillArrays(buffer);
		}
    }

	@Override
    public LoaderVasc parse() throws ParsingException {
        super.parse();
        Profiler p1 = new Profiler("CompleteDownloadProfiler");
        loadBaseJson();

        // Empty spin with no timeout: the thread stays here until some callback path sets
        // modelReady.
        while (!modelReady) {
        }

        p1.stop();
        // No faces array means the descriptor or model could not be fetched, mapped or read, or
        // the file had no faces line.
        if (faces == null)
            throw new ParsingException("[" + this.getClass().getName() + "] The model " + dirName + " could not be downloaded or read.");



        int length = faces.length;
        int i = 0;
        int num;
        int type;
        boolean isQuad;
		boolean hasMaterial;
		boolean hasFaceVertexUv;
		boolean hasFaceNormal;
		boolean hasFaceVertexNormal;
		boolean hasFaceColor;
		boolean hasFaceVertexColor;
		// faces without the material bit keep the last one set, the first material until then
		int materialIndex=0;
		
		int face[]=new int[3];
		int faceB[]=new int[3];
		
        // One holder per material count in the descriptor. A material index in the stream at or
        // above that count throws ArrayIndexOutOfBoundsException.
        ObjIndexData[] objects=new ObjIndexData[m1.metadata.materials];
        for (i=0; i < objects.length; i++) {
        	objects[i] = new ObjIndexData(new Object3D("material"+i));
		}
        i=0;
        // Each entry is a type int followed by 3 vertex indices (4 for a quad), then optional
        // material, uv and vertex-normal indices; each face-normal or color flag skips one int.
        // Example: type 3 (quad and material) with v0 v1 v2 v3 m uses 6 ints.
        while (i < length) {
			type = faces[i++];
			
			// Bit 2 is not read, and bits above 7 are ignored.
			isQuad=          isBitSet(type, 0);
			hasMaterial=     isBitSet(type, 1);
			hasFaceVertexUv= isBitSet(type, 3);
			hasFaceNormal=   isBitSet(type, 4);
			hasFaceVertexNormal= isBitSet(type, 5);
			hasFaceColor=    isBitSet(type, 6);
			hasFaceVertexColor=   isBitSet(type, 7);
			
			if (isQuad) {

				//vertices
				face[0]  = faces[i++];
				face[1]  = faces[i++];
				face[2]  = faces[i++];
				
				//vertices v_0 v_2 v_3
				faceB[0]  = faces[i-3];
				faceB[1]  = faces[i-1];
				faceB[2]  = faces[i];
				i++;
				
                if (hasMaterial) {

                    materialIndex = faces[i++];
				}
				
				objects[materialIndex].vertexIndices.add(face[0]);
				objects[materialIndex].vertexIndices.add(face[1]);
				objects[materialIndex].vertexIndices.add(face[2]);
				objects[materialIndex].vertexIndices.add(faceB[0]);
				objects[materialIndex].vertexIndices.add(faceB[1]);
				objects[materialIndex].vertexIndices.add(faceB[2]);
				
                if (hasFaceVertexUv) {
                    // Quad uv indices are split the same way as the vertices, giving six uv
                    // indices for the two triangles.
                    objects[materialIndex].texCoordIndices.add(faces[i++]);
					objects[materialIndex].texCoordIndices.add(faces[i++]);
					objects[materialIndex].texCoordIndices.add(faces[i++]);
					//vertices v_0 v_2 v_3
					objects[materialIndex].texCoordIndices.add(faces[i-3]);
					objects[materialIndex].texCoordIndices.add(faces[i-1]);
					objects[materialIndex].texCoordIndices.add(faces[i++]);

				}
                if (hasFaceNormal) {
					i++;
					Log.i(TAG,"hasFaceNormal");
				}
                if (hasFaceVertexNormal) {
                    // Quad vertex normals use the same v0 v1 v2 / v0 v2 v3 split.
                    objects[materialIndex].normalIndices.add(faces[i++]);
					objects[materialIndex].normalIndices.add(faces[i++]);
					objects[materialIndex].normalIndices.add(faces[i++]);
					//vertices v_0 v_2 v_3
					objects[materialIndex].normalIndices.add(faces[i-3]);
					objects[materialIndex].normalIndices.add(faces[i-1]);
					objects[materialIndex].normalIndices.add(faces[i++]);
				}
                if (hasFaceColor) {
					i++;
					Log.i(TAG,"hasFaceColor");
				}
                if (hasFaceVertexColor) {
					i++;
					Log.i(TAG,"hasFaceVertexColor");
				}
				
			} else {
				//triangle vertices
                face[0]  = faces[i++];
				face[1]  = faces[i++];
				face[2]  = faces[i++];
				
                if (hasMaterial) {
                    materialIndex = faces[i++];
				}
				objects[materialIndex].vertexIndices.add(face[0]);
				objects[materialIndex].vertexIndices.add(face[1]);
				objects[materialIndex].vertexIndices.add(face[2]);

                if (hasFaceVertexUv) {
					objects[materialIndex].texCoordIndices.add(faces[i++]);
					objects[materialIndex].texCoordIndices.add(faces[i++]);
					objects[materialIndex].texCoordIndices.add(faces[i++]);
				}
                if (hasFaceNormal) {
					i++;
					Log.i(TAG,"hasFaceNormal");
				}
                if (hasFaceVertexNormal) {
					objects[materialIndex].normalIndices.add(faces[i++]);
					objects[materialIndex].normalIndices.add(faces[i++]);
					objects[materialIndex].normalIndices.add(faces[i++]);
				}
                if (hasFaceColor) {
					i++;
					Log.i(TAG,"hasFaceColor");
				}
                if (hasFaceVertexColor) {
					i++;
					Log.i(TAG,"hasFaceVertexColor");
				}
			}
		}
		
		// objIndices starts empty, so here it receives every per-material holder, including ones
		// that received no faces.
		if (objIndices.size() == 0) {
			int objectslength = objects.length;
			for (i=0; i<objectslength; i++)
				objIndices.add(objects[i]);
		}
		int j, f, ti, ni, vi;
		int numObjects = objIndices.size();
		ObjIndexData oid = null;
		String err = null;
		Profiler loopProfiler = new Profiler("LOOP-PROFILER");
		// Expands each holder's indices into flat arrays with no shared vertices, so aIndices is
		// simply 0..n-1. Example: vertex index 5 gives f 15 and copies vertices[15..17] into slot
		// j.
		for (i = 0; i < numObjects; i++) {
			oid = objIndices.get(i);

			final float aVertices[] = new float[oid.vertexIndices.size() * 3];
			final float aTexCoords[] = new float[oid.texCoordIndices.size() * 2];
			final float aNormals[] = new float[oid.normalIndices.size() * 3];
			final float aColors[] = new float[oid.colorIndices.size() * 4];
			final int aIndices[] = new int[oid.vertexIndices.size()];

			num = oid.vertexIndices.size();
			for (j = 0; j < num; j++) {
				f = oid.vertexIndices.get(j) * 3;
				vi = j * 3;

				try {
					aVertices[vi] = vertices[f];
					aVertices[vi + 1] = vertices[f+1];
					aVertices[vi + 2] = vertices[f+2];
					aIndices[j] = j;
				} catch(ArrayIndexOutOfBoundsException e) {
					Log.d("Rajawali","ERREUR!! "+vi+", "+f);
					throw new ParsingException("[" + this.getClass().getName() + "] A face refers to vertex " + f / 3 + ", beyond the vertices.");

				}

			}

			// uv index k reads uvs[2k] and uvs[2k+1]; uv arrays stay zero-filled when the file has
			// no uvs.
			if (uvs != null && uvs.length > 0) {
				num = oid.texCoordIndices.size();
				for (j = 0; j < num; j++) {
					f = oid.texCoordIndices.get(j) * 2;
					ti = j * 2;

					// - Vertical texture coordinate is flipped for OpenGL space.
					aTexCoords[ti] = uvs[f];
					// Example: a v of 0.25 becomes 0.75.
					aTexCoords[ti + 1] = 1.0f - uvs[f + 1];
				}
			}
			
			num = oid.colorIndices.size();
			for (j = 0; j < num; j++) {
				f = oid.colorIndices.get(j) * 4;
				ti = j * 4;

				aTexCoords[ti] = uvs[f];
				aTexCoords[ti + 1] = uvs[f+1];
				aTexCoords[ti + 2] = uvs[f+2];
				aTexCoords[ti + 3] = uvs[f+3];
			}
			
			num = oid.normalIndices.size();
			for (j = 0; j < num; j++) {
				f = oid.normalIndices.get(j) * 3;
				ni = j * 3;

				// Raised only when faces carry normal indices but the normals line declared zero
				// values.
				if (normals.length == 0) {
					err = "[" + this.getClass().getName() + "] There are no normals specified for this model. Please re-export with normals.";
					RajLog.e(err);
					throw new ParsingException(err);
				}
				aNormals[ni] = normals[f];
                aNormals[ni + 1] = normals[f + 1];
                aNormals[ni + 2] = normals[f + 2];
			}
			
			oid.targetObj.setData(aVertices, aNormals, aTexCoords, aColors,
					aIndices);
			// All children share one material, created on first use.
			setDefaultMaterial(oid.targetObj);

			mRootObject.addChild(oid.targetObj);
		}
		loopProfiler.stop();

		// With a single material the root becomes that child, so callers get the mesh itself
		// rather than a one-child container.
		if (mRootObject.getNumChildren() == 1) {
            mRootObject = mRootObject.getChildAt(0);
		}

		// Bounds and folder name collected during loading are carried on the returned root object.
		mRootObject.top=top;
		mRootObject.side=side;
		mRootObject.modelName=dirName;

		return this;
	}
	/**
	 * Tests bit n of the face type with a long mask. Example: type 11 (1+2+8) has bits 0, 1 and 3
	 * set, meaning a quad with a material and vertex uvs.
	 */
	private boolean isBitSet (int flags, int bit)
	{
		return (flags & (1L << bit)) != 0;
	}
	
	private void setDefaultMaterial(Object3D obj) {
		if (mat == null) {
        	mat = new Material();
            mat.enableLighting(false);
		}
        obj.setMaterial(mat);
	}

	/**
	 * Collects, for one material, the indices into the shared arrays that parse() later expands
	 * into the target object's own buffers.
	 */
	protected class ObjIndexData {
		public ArrayList<Integer> texCoordIndices;
		public ArrayList<Integer> vertexIndices;
		public ArrayList<Integer> normalIndices;
		public ArrayList<Integer> colorIndices;
		public Object3D targetObj;
		
		public ObjIndexData(Object3D targetObj)
		{
			this.targetObj = targetObj;
			vertexIndices = new ArrayList<Integer>();
			texCoordIndices = new ArrayList<Integer>();
			colorIndices = new ArrayList<Integer>();
			normalIndices = new ArrayList<Integer>();
		}
	};
}
