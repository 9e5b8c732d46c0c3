/*
 * Loads a mesh from JSON text whose metadata block gives element counts and whose vertices,
 * normals, uvs and faces arrays hold flat numbers, and turns it into one Object3D per material
 * under the root object. parse() reads the model, gunzipped from a raw resource or as plain text
 * from a file, and a separate material list, then walks the JSON with one main streaming parser
 * and three follower parsers kept on the same token. When the main parser reaches the vertices,
 * normals or uvs array, the matching follower is handed to a worker thread that fills a
 * preallocated float array while the main parser skips ahead; the faces array gets the main parser
 * itself. parse() then waits on volatile flags, decodes each face entry's bit flags into
 * per-material index lists, and expands them into unindexed vertex, uv and normal arrays.
 * MaterialLib then gives each child a material built from the JSON material data and texture
 * files.
 */
package rajawali.parser;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

import rajawali.Object3D;
import rajawali.materials.Material;
import rajawali.materials.methods.DiffuseMethod;
import rajawali.materials.methods.SpecularMethod;
import rajawali.materials.textures.ATexture;
import rajawali.materials.textures.Etc1Texture;
import rajawali.materials.textures.NormalMapTexture;
import rajawali.materials.textures.SpecularMapTexture;
import rajawali.materials.textures.Texture;
import rajawali.materials.textures.TextureManager;
import rajawali.parser.data.ModelMaterial;
import rajawali.parser.data.MyMaterial;
import rajawali.renderer.RajawaliRenderer;
import rajawali.util.Profiler;
import rajawali.util.RajLog;

public class LoaderJSON extends AMeshLoader {
    private static final String TAG = "LoaderJSON";
    /**
     * Built from the separately read material list only after the geometry wait;
     * MaterialLib.addMaterial looks materials up by name in this object, so it must exist before
     * the face walk starts.
     */
    public JsonMaterials jsonMaterials;
    String[] verticesString = null, uvsString = null, normalsString = null, facesString = null;
    /**
     * Filled by the worker threads and sized in the metadata block as count times 3, 3 and 2, so
     * metadata must come before the arrays themselves. A section longer than its count makes its
     * worker hit an index error, which is caught and sets parseFailed.
     */
    float[] vertices = null, uvs = null, normals = null;
    /**
     * Flat face stream: each entry is a type word followed by a group of ints whose size depends
     * on the type's bits. Only the first facesCount ints hold data.
     */
    int[] faces = null;
    // ints the faces worker stored, set before facesReady so that flag makes it visible
    int facesCount = 0;
    /**
     * One ModelMaterial per index, sized from the metadata materials count and filled from the
     * top-level materials section. Its length is also the number of per-material objects parse()
     * builds.
     */
    ModelMaterial[] materials = null;
    /**
     * Material records deserialized from their own stream; the JsonMaterials built from them
     * supplies colors, opacity and shininess by name.
     */
    MyMaterial[] jsonMaterialArray = null;
    /**
     * Receives one ObjIndexData per material after the face walk when it is still empty; parse()
     * builds one child object from each entry.
     */
    ArrayList<ObjIndexData> objIndices = new ArrayList<ObjIndexData>();
    // set by the parser threads, polled by parse(); parseFailed is set by a thread that stops
    // before its END_ARRAY, or by parse() when a section never reaches a thread
    private volatile boolean verticesReady = false, normalsReady = false, uvsReady = false, facesReady = false, materialsReady = false, parseFailed = false;
    /**
     * A follow flag is cleared when its section is handed to a worker, after which parse() stops
     * advancing that follower and leaves it to the worker thread.
     */
    boolean verticesParserFollows = true, test2 = true, normalsParserFollows = true, uvsParserFollows = true, test5 = true;
    /**
     * Raw resource id of the material JSON; only the resource constructor sets it, and only the
     * resource path of parse() opens it.
     */
    int materialId;

    /**
     * Resource-based loader: resourceId names a gzip-compressed model JSON and materialId a
     * plain-text material JSON, both opened as raw resources in parse().
     */
    public LoaderJSON(Resources resources, TextureManager textureManager, final int resourceId, final int materialId) {
        super(resources, textureManager, resourceId);
        this.materialId = materialId;
    }

    /**
     * File-based constructors leave materialId at 0; parse() then reads the file as uncompressed
     * text and opens no material resource.
     */
    public LoaderJSON(File file) {
        super(file);
    }

    public LoaderJSON(String fileOnSDCard) {
        super(fileOnSDCard);
    }

    public LoaderJSON(RajawaliRenderer rajawaliRenderer, File file) {
        super(rajawaliRenderer, file);
    }

    public LoaderJSON(RajawaliRenderer rajawaliRenderer, String fileOnSDCard) {
        super(rajawaliRenderer, fileOnSDCard);
    }

    /**
     * Returns after every child object is built and attached to mRootObject. Throws
     * ParsingException when a geometry section is missing, out of order or unreadable, when faces
     * use vertex normals but the normals array is empty, or when a texture fails to load.
     */
    @Override
    public LoaderJSON parse() throws ParsingException {
        super.parse();

        String json = null;
        BufferedReader materialBuffer = null;
        // Without a file the model comes from raw resources and is decompressed in memory; a
        // decompression error is only printed, leaving json null.
        if (mFile == null) {
            InputStream fileIn = mResources.openRawResource(mResourceId);
            InputStream materialIn = mResources.openRawResource(materialId);
            try {
                Profiler unzipper = new Profiler("unzipper");
                json = decompress(fileIn);
                fileIn.close();
                unzipper.stop();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // The material stream is not read here; the ObjectMapper below consumes the whole
            // array in one call.
            materialBuffer = new BufferedReader(new InputStreamReader(materialIn));
        } else {
            try {
                // A file is read whole as plain text, with no gzip step, unlike the resource path.
                BufferedReader buffer = new BufferedReader(new FileReader(mFile));
                json = IOUtils.toString(buffer);
                buffer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ObjectMapper mapper = new ObjectMapper();
        // Unknown properties are ignored, so material records may carry more fields than
        // MyMaterial declares without failing deserialization.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            jsonMaterialArray = mapper.readValue(materialBuffer, MyMaterial[].class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        JsonParser parser, parserVertices, parserNormals, parserUvs;
        JsonToken token;
        boolean parsing = true;

        Profiler myParser = new Profiler("my Parser");
        JsonFactory f = new JsonFactory();

        try {
            // All four parsers read the same string from its start. Because each follower gets
            // nextToken() exactly when the main parser does, they stay on the same token until
            // their section is handed off.
            parser = f.createParser(json);
            parserVertices = f.createParser(json);
            parserNormals = f.createParser(json);
            parserUvs = f.createParser(json);
            String sourceFile = null;

            // the extra parsers follow the main one until their section is handed to a worker thread
            while (!parser.isClosed() && parsing) {
                // A null token means the input ended; the break then leaves parsing true, which
                // marks the parse as failed after the loop.
                token = parser.nextToken();
                if (verticesParserFollows)
                    parserVertices.nextToken();
                if (normalsParserFollows)
                    parserNormals.nextToken();
                if (uvsParserFollows)
                    parserUvs.nextToken();
                if (token == null)
                    break;

                // The metadata object sizes every array written later, so it must appear before
                // vertices, normals, uvs, faces and the top-level materials; the workers write
                // into these arrays without growing them.
                if (JsonToken.FIELD_NAME.equals(token) && "metadata".equals(parser.getCurrentName())) {
                    Log.i(TAG, "in metadata");
                    token = parser.nextToken();
                    if (verticesParserFollows)
                        parserVertices.nextToken();
                    if (normalsParserFollows)
                        parserNormals.nextToken();
                    if (uvsParserFollows)
                        parserUvs.nextToken();

                    if (JsonToken.START_OBJECT.equals(token)) {
                        for (;;) {
                            token = parser.nextToken();
                            if (verticesParserFollows)
                                parserVertices.nextToken();
                            if (normalsParserFollows)
                                parserNormals.nextToken();
                            if (uvsParserFollows)
                                parserUvs.nextToken();

                            if (token == null || JsonToken.END_OBJECT.equals(token))
                                break;

                            if (JsonToken.FIELD_NAME.equals(token) && "sourceFile".equals(parser.getCurrentName())) {
                                token = parser.nextToken();
                                if (verticesParserFollows)
                                    parserVertices.nextToken();
                                if (normalsParserFollows)
                                    parserNormals.nextToken();
                                if (uvsParserFollows)
                                    parserUvs.nextToken();
                                sourceFile = parser.getText();
                            }

                            if (JsonToken.FIELD_NAME.equals(token) && "vertices".equals(parser.getCurrentName())) {
                                token = parser.nextToken();
                                if (verticesParserFollows)
                                    parserVertices.nextToken();
                                if (normalsParserFollows)
                                    parserNormals.nextToken();
                                if (uvsParserFollows)
                                    parserUvs.nextToken();
                                Log.i(TAG, "create array");
                                // Vertex count times 3 floats for x, y and z: a count of 500 gives
                                // 1500 slots.
                                vertices = new float[parser.getIntValue() * 3];
                                verticesString = new String[parseInt(parser.getText())];
                            }

                            if (JsonToken.FIELD_NAME.equals(token) && "faces".equals(parser.getCurrentName())) {
                                token = parser.nextToken();
                                if (verticesParserFollows)
                                    parserVertices.nextToken();
                                if (normalsParserFollows)
                                    parserNormals.nextToken();
                                if (uvsParserFollows)
                                    parserUvs.nextToken();
                                // sourceFile is read here, so it must appear before faces inside
                                // metadata. For this one sourceFile the arrays get a fixed size
                                // instead of one derived from the count, as for any other or none.
                                if ("lg_nexus_5_red.obj".equals(sourceFile)) {
                                    this.faces = new int[124503];
                                    facesString = new String[124503];
                                } else {
                                    // Room for 14 ints per face, the length of a quad entry with
                                    // material, vertex UVs and vertex normals: type, 4 vertices, 1
                                    // material, 4 uvs and 4 normals. Example: a count of 1000 gives
                                    // 14000 slots.
                                    this.faces = new int[parser.getIntValue() * 14];
                                    facesString = new String[parseInt(parser.getText()) * 14];
                                }
                            }
                            if (JsonToken.FIELD_NAME.equals(token) && "normals".equals(parser.getCurrentName())) {
                                token = parser.nextToken();
                                if (verticesParserFollows)
                                    parserVertices.nextToken();
                                if (normalsParserFollows)
                                    parserNormals.nextToken();
                                if (uvsParserFollows)
                                    parserUvs.nextToken();
                                // Three floats per normal: a count of 400 gives 1200 slots.
                                normals = new float[parser.getIntValue() * 3];
                                normalsString = new String[parseInt(parser.getText()) * 3];
                            }
                            if (JsonToken.FIELD_NAME.equals(token) && "uvs".equals(parser.getCurrentName())) {
                                token = parser.nextToken();
                                if (verticesParserFollows)
                                    parserVertices.nextToken();
                                if (normalsParserFollows)
                                    parserNormals.nextToken();
                                if (uvsParserFollows)
                                    parserUvs.nextToken();
                                // Two floats (u, v) per uv: a count of 200 gives 400 slots.
                                uvs = new float[parser.getIntValue() * 2];
                                uvsString = new String[parseInt(parser.getText()) * 2];
                            }
                            if (JsonToken.FIELD_NAME.equals(token) && "materials".equals(parser.getCurrentName())) {
                                token = parser.nextToken();
                                if (verticesParserFollows)
                                    parserVertices.nextToken();
                                if (normalsParserFollows)
                                    parserNormals.nextToken();
                                if (uvsParserFollows)
                                    parserUvs.nextToken();
                                // Materials are created empty here and filled later by the
                                // top-level materials section, keyed by DbgIndex.
                                int numMaterials = parser.getIntValue();
                                materials = new ModelMaterial[numMaterials];
                                for (int m = 0; m < numMaterials; m++) {
                                    materials[m] = new ModelMaterial();
                                }

                            }
                        }
                    } else {
                        // A metadata value that is not an object ends the loop with parsing still
                        // true, so parse() throws after the loop.
                        break;
                    }

                } else {
                    // Starts at 0 on each pass, so fields read before any DbgIndex go to the first
                    // material.
                    int materialIndex = 0;
                    // Needs materials already sized from metadata. The records are read as one
                    // flat run of fields, with DbgIndex choosing the slot for the fields after it,
                    // so DbgIndex must come first in each record.
                    if (JsonToken.FIELD_NAME.equals(token) && "materials".equals(parser.getCurrentName())) {
                        Log.i(TAG, "in materials");
                        token = parser.nextToken();
                        if (verticesParserFollows)
                            parserVertices.nextToken();
                        if (normalsParserFollows)
                            parserNormals.nextToken();
                        if (uvsParserFollows)
                            parserUvs.nextToken();

                        if (JsonToken.START_ARRAY.equals(token)) {
                            token = parser.nextToken();
                            if (verticesParserFollows)
                                parserVertices.nextToken();
                            if (normalsParserFollows)
                                parserNormals.nextToken();
                            if (uvsParserFollows)
                                parserUvs.nextToken();

                            if (JsonToken.START_OBJECT.equals(token)) {
                                for (;;) {
                                    token = parser.nextToken();
                                    if (verticesParserFollows)
                                        parserVertices.nextToken();
                                    if (normalsParserFollows)
                                        parserNormals.nextToken();
                                    if (uvsParserFollows)
                                        parserUvs.nextToken();

                                    // Stops at an END_OBJECT only once the last DbgIndex seen is
                                    // the last slot; earlier records' END_OBJECT is passed over,
                                    // and the next record's START_OBJECT is ignored as it is no
                                    // FIELD_NAME. Example: with 3 materials, it runs until the
                                    // record with DbgIndex 2 closes.
                                    if (token == null || (JsonToken.END_OBJECT.equals(token) && materialIndex == materials.length - 1))
                                        break;

                                    if (JsonToken.FIELD_NAME.equals(token) && "DbgIndex".equals(parser.getCurrentName())) {
                                        token = parser.nextToken();
                                        if (verticesParserFollows)
                                            parserVertices.nextToken();
                                        if (normalsParserFollows)
                                            parserNormals.nextToken();
                                        if (uvsParserFollows)
                                            parserUvs.nextToken();
                                        materialIndex = parser.getIntValue();
                                    }
                                    if (JsonToken.FIELD_NAME.equals(token) && "DbgName".equals(parser.getCurrentName())) {
                                        token = parser.nextToken();
                                        if (verticesParserFollows)
                                            parserVertices.nextToken();
                                        if (normalsParserFollows)
                                            parserNormals.nextToken();
                                        if (uvsParserFollows)
                                            parserUvs.nextToken();
                                        // DbgName, mapDiffuse and mapSpecular go to the slot named
                                        // by the last DbgIndex; an index outside the metadata
                                        // count throws ArrayIndexOutOfBoundsException, which
                                        // leaves parse() since it is not an IOException.
                                        materials[materialIndex].DbgName = parser.getText();
                                    }
                                    if (JsonToken.FIELD_NAME.equals(token) && "mapDiffuse".equals(parser.getCurrentName())) {
                                        token = parser.nextToken();
                                        if (verticesParserFollows)
                                            parserVertices.nextToken();
                                        if (normalsParserFollows)
                                            parserNormals.nextToken();
                                        if (uvsParserFollows)
                                            parserUvs.nextToken();
                                        materials[materialIndex].mapDiffuse = parser.getText();
                                    }
                                    if (JsonToken.FIELD_NAME.equals(token) && "mapSpecular".equals(parser.getCurrentName())) {
                                        token = parser.nextToken();
                                        if (verticesParserFollows)
                                            parserVertices.nextToken();
                                        if (normalsParserFollows)
                                            parserNormals.nextToken();
                                        if (uvsParserFollows)
                                            parserUvs.nextToken();
                                        materials[materialIndex].mapSpecular = parser.getText();
                                    }
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    // The main parser and all followers step to the vertices START_ARRAY together.
                    // Later sections advance only their own followers, so vertices must come
                    // before normals and normals before uvs; otherwise a follower falls one token
                    // behind and its worker starts on the wrong token.
                    if (JsonToken.FIELD_NAME.equals(token) && "vertices".equals(parser.getCurrentName())) {
                        Log.i(TAG, "in vertices");
                        token = parser.nextToken();
                        if (verticesParserFollows)
                            parserVertices.nextToken();
                        if (normalsParserFollows)
                            parserNormals.nextToken();
                        if (uvsParserFollows)
                            parserUvs.nextToken();
                        // Cleared before the type check, so the vertices follower stops following
                        // here even when the value is not an array.
                        verticesParserFollows = false;
                        // This break, like the others in this loop, leaves parsing true, so
                        // parse() throws after the loop.
                        if (!JsonToken.START_ARRAY.equals(token)) {
                            break;
                        }
                        // The worker starts on parserVertices, which sits on the same START_ARRAY,
                        // and this call returns at once.
                        parseVertices(parserVertices);
                        // skipChildren moves the main parser to the matching END_ARRAY; the
                        // normals and uvs followers skip the same way so they stay on the main
                        // parser's token.
                        parser.skipChildren();
                        parserNormals.skipChildren();
                        parserUvs.skipChildren();
                        if (JsonToken.END_ARRAY.equals(token)) {
                            parsing = false;
                        }
                    }
                    // From here only the normals and uvs followers are advanced, as the vertices
                    // follower already belongs to its worker.
                    if (JsonToken.FIELD_NAME.equals(token) && "normals".equals(parser.getCurrentName())) {
                        Log.i(TAG, "in normals: " + parser.getText());
                        token = parser.nextToken();
                        if (normalsParserFollows)
                            parserNormals.nextToken();
                        if (uvsParserFollows)
                            parserUvs.nextToken();
                        normalsParserFollows = false;
                        if (!JsonToken.START_ARRAY.equals(token)) {
                            break;
                        }
                        parseNormals(parserNormals);
                        parser.skipChildren();
                        parserUvs.skipChildren();
                        if (JsonToken.END_ARRAY.equals(token)) {
                            parsing = false;
                        }
                    }
                    // Expects an array of arrays, so two START_ARRAY tokens are consumed; the
                    // worker reads the first inner array up to its END_ARRAY, so only the first uv
                    // set is loaded.
                    if (JsonToken.FIELD_NAME.equals(token) && "uvs".equals(parser.getCurrentName())) {
                        Log.i(TAG, "in uvs");
                        token = parser.nextToken();
                        if (uvsParserFollows)
                            parserUvs.nextToken();
                        if (!JsonToken.START_ARRAY.equals(token)) {
                            break;
                        }
                        token = parser.nextToken();
                        if (uvsParserFollows)
                            parserUvs.nextToken();
                        uvsParserFollows = false;
                        if (!JsonToken.START_ARRAY.equals(token)) {
                            break;
                        }
                        parseUvs(parserUvs);
                        // Skips only the first inner array; the main loop then steps over any
                        // further inner arrays and the outer END_ARRAY, since none of them is a
                        // FIELD_NAME.
                        parser.skipChildren();
                        if (JsonToken.END_ARRAY.equals(token)) {
                            parsing = false;
                        }
                    }
                    // No follower is advanced here. The loop ends after this section, so faces
                    // must be the last of the four; a section after it is never reached and its
                    // follow flag stays set, which fails the parse.
                    if (JsonToken.FIELD_NAME.equals(token) && "faces".equals(parser.getCurrentName())) {
                        Log.i(TAG, "in faces");
                        token = parser.nextToken();
                        if (JsonToken.START_ARRAY.equals(token) && !JsonToken.END_ARRAY.equals(token)) {
                            // The main parser itself goes to the faces worker, which is why
                            // parsing stops and the loop must not touch the parser again.
                            parseFaces(parser);
                            parsing = false;
                        }
                        // the main parser now belongs to the faces thread
                        break;
                    }
                }
            }
        } catch (IOException e1) {
            // An IOException from any parser is only printed; the parsing and follow flags then
            // decide failure below.
            e1.printStackTrace();
        }
        // parsing is cleared only once faces go to their thread, and a follow flag still set means
        // that section was never reached, so some flag below would never be set.
        if (parsing || verticesParserFollows || normalsParserFollows || uvsParserFollows)
            parseFailed = true;

        // Waits for the vertices, normals, uvs and faces worker threads. Each flag is volatile and
        // is written only after its worker has stored its last element. Reading it as true here
        // therefore also makes that array's contents visible to this thread. Every flag is set
        // only if all four sections are present and each is closed by its END_ARRAY. A worker that
        // stops otherwise sets parseFailed, which ends the wait and makes parse() throw.
        // materialsReady is not part of this wait.
        while ((!verticesReady || !normalsReady || !uvsReady || !facesReady) && !parseFailed) {
        }
        if (parseFailed)
            throw new ParsingException("[" + this.getClass().getName() + "] " + "The vertices, normals, uvs or faces could not be read.");

        myParser.stop();

        // Built only after the wait, from the material list read at the start; addMaterial reads
        // from this map during the face walk.
        jsonMaterials = new JsonMaterials(jsonMaterialArray);

        // build the material library while walking the faces
        MaterialLib matLib = new MaterialLib();
        // One ObjIndexData and child Object3D per material, named material0, material1 and so on.
        int numMaterials = materials.length;
        ObjIndexData[] objects = new ObjIndexData[numMaterials];

        for (int i = 0; i < objects.length; i++) {
            objects[i] = new ObjIndexData(new Object3D("material" + i));
        }

        int i = 0;
        // facesCount, not faces.length, bounds the walk, because faces is sized for 14 ints per
        // face and may be longer than the data stored.
        int fLength = facesCount;
        // Stays -1 until an entry carries a material, so the first entry must have bit 1 set; each
        // later entry without that bit reuses the last material.
        int materialIndex = -1;

        int[] face = new int[3];
        int[] faceB = new int[3];
        ModelMaterial currentMaterial;

        // Each entry is a type word whose bits say which groups follow: bit 0 quad, 1 material
        // index, 3 per-vertex uvs, 5 per-vertex normals, while bits 4, 6 and 7 each add one int. i
        // advances past every group present. Example: type 42 (bits 1, 3, 5) is a triangle of 1 +
        // 3 + 1 + 3 + 3 = 11 ints.
        while (i < fLength) {
            int type = faces[i++];
            boolean isQuad = isBitSet(type, 0);
            boolean hasMaterial = isBitSet(type, 1);
            boolean hasFaceVertexUv = isBitSet(type, 3);
            boolean hasFaceNormal = isBitSet(type, 4);
            boolean hasFaceVertexNormal = isBitSet(type, 5);
            boolean hasFaceColor = isBitSet(type, 6);
            boolean hasFaceVertexColor = isBitSet(type, 7);

            // A quad a, b, c, d is split into triangles (a, b, c) and (a, c, d); uvs and normals
            // below are split with the same corner order so they stay paired with their vertices.
            if (isQuad) {
                face[0] = faces[i];
                face[1] = faces[i + 1];
                face[2] = faces[i + 2];
                faceB[0] = faces[i];
                faceB[1] = faces[i + 2];
                faceB[2] = faces[i + 3];
                i = i + 4;

                if (hasMaterial) {
                    materialIndex = faces[i++];
                    currentMaterial = materials[materialIndex];
                    // A material is registered only on its first use, which is also where its
                    // object receives its material index; objects no face refers to keep index 0.
                    if (matLib.myMaterials.get(Integer.valueOf(materialIndex)) == null) {
                        matLib.addMaterial(currentMaterial, materialIndex, this.mResources.getResourcePackageName(this.mResourceId));
                        objects[materialIndex].materialIndex = materialIndex;
                    }
                }

                objects[materialIndex].quads = true;
                objects[materialIndex].vertexIndices.add(face[0]);
                objects[materialIndex].vertexIndices.add(face[1]);
                objects[materialIndex].vertexIndices.add(face[2]);

                objects[materialIndex].vertexIndices.add(faceB[0]);
                objects[materialIndex].vertexIndices.add(faceB[1]);
                objects[materialIndex].vertexIndices.add(faceB[2]);

                if (hasFaceVertexUv) {
                    objects[materialIndex].texCoordIndices.add(faces[i]);
                    objects[materialIndex].texCoordIndices.add(faces[i + 1]);
                    objects[materialIndex].texCoordIndices.add(faces[i + 2]);
                    objects[materialIndex].texCoordIndices.add(faces[i]);
                    objects[materialIndex].texCoordIndices.add(faces[i + 2]);
                    objects[materialIndex].texCoordIndices.add(faces[i + 3]);
                    i += 4;
                }

                // The face normal, face color and vertex color groups each take one int, which is
                // stepped over without being stored.
                if (hasFaceNormal) {
                    i++;
                    Log.i(TAG, "hasFaceNormal");
                }

                if (hasFaceVertexNormal) {
                    objects[materialIndex].normalIndices.add(faces[i]);
                    objects[materialIndex].normalIndices.add(faces[i + 1]);
                    objects[materialIndex].normalIndices.add(faces[i + 2]);
                    objects[materialIndex].normalIndices.add(faces[i]);
                    objects[materialIndex].normalIndices.add(faces[i + 2]);
                    objects[materialIndex].normalIndices.add(faces[i + 3]);
                    i += 4;
                }

                if (hasFaceColor) {
                    i++;
                    Log.i(TAG, "hasFaceColor");
                }

                if (hasFaceVertexColor) {
                    i++;
                    Log.i(TAG, "hasFaceVertexColor");
                }
            } else {
                // A triangle reads its three corners and then the same optional groups as a quad,
                // with three uv and three normal ints instead of four.
                face[0] = faces[i++];
                face[1] = faces[i++];
                face[2] = faces[i++];

                if (hasMaterial) {
                    materialIndex = faces[i++];
                    currentMaterial = materials[materialIndex];
                    if (matLib.myMaterials.get(Integer.valueOf(materialIndex)) == null) {
                        matLib.addMaterial(currentMaterial, materialIndex, this.mResources.getResourcePackageName(this.mResourceId));
                        objects[materialIndex].materialIndex = materialIndex;
                    }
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
                    Log.i(TAG, "hasFaceNormal");
                }

                if (hasFaceVertexNormal) {
                    objects[materialIndex].normalIndices.add(faces[i++]);
                    objects[materialIndex].normalIndices.add(faces[i++]);
                    objects[materialIndex].normalIndices.add(faces[i++]);
                }

                if (hasFaceColor) {
                    i++;
                    Log.i(TAG, "hasFaceColor");
                }

                if (hasFaceVertexColor) {
                    i++;
                    Log.i(TAG, "hasFaceVertexColor");
                }
            }
        }

        // Filled only when empty, so each material's object becomes one child of the root.
        if (objIndices.size() == 0) {
            for (ObjIndexData obj : objects) {
                objIndices.add(obj);
            }
        }

        int numObjects = objIndices.size();
        for (int j = 0; j < numObjects; j++) {
            ObjIndexData oid = objIndices.get(j);

            // Each array is sized per corner: 3 floats per vertex and normal, 2 per uv, 4 per
            // color.
            float[] aVertices = new float[oid.vertexIndices.size() * 3];
            float[] aTexCoords = new float[oid.texCoordIndices.size() * 2];
            float[] aNormals = new float[oid.normalIndices.size() * 3];
            float[] aColors = new float[oid.colorIndices.size() * 4];
            // Every corner gets its own vertex, so the index buffer is just 0, 1, 2 and onward and
            // shared vertices are duplicated.
            int[] aIndices = new int[oid.vertexIndices.size()];

            for (int k = 0, vIndSize = oid.vertexIndices.size(); k < vIndSize; k++) {
                // vertexIndices hold vertex numbers, and times 3 gives the first float: vertex 7
                // reads vertices[21] to vertices[23]. A number beyond the array is logged and its
                // slots stay 0.
                int faceIndex = oid.vertexIndices.get(k) * 3;
                int vertexIndex = k * 3;

                try {
                    aVertices[vertexIndex] = vertices[faceIndex];
                    aVertices[vertexIndex + 1] = vertices[faceIndex + 1];
                    aVertices[vertexIndex + 2] = vertices[faceIndex + 2];

                    aIndices[k] = k;
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.d("Rajawali", "ERREUR!! " + vertexIndex + ", " + faceIndex);
                }
            }

            if ((uvs != null) && (uvs.length > 0)) {
                for (int k = 0, tIndSize = oid.texCoordIndices.size(); k < tIndSize; k++) {
                    int texCoordIndex = oid.texCoordIndices.get(k) * 2;
                    int ti = k * 2;
                    aTexCoords[ti] = uvs[texCoordIndex];
                    // The v coordinate is flipped to 1 - v, so 0.2 becomes 0.8.
                    aTexCoords[ti + 1] = 1 - uvs[texCoordIndex + 1];
                }
            }

            for (int k = 0, tIndSize = oid.colorIndices.size(); k < tIndSize; k++) {
                int colorIndex = oid.colorIndices.get(k) * 4;
                int ti = k * 4;
                aTexCoords[ti] = uvs[colorIndex];
                aTexCoords[ti + 1] = uvs[colorIndex + 1];
                aTexCoords[ti + 2] = uvs[colorIndex + 2];
                aTexCoords[ti + 3] = uvs[colorIndex + 3];
            }

            for (int k = 0, tIndSize = oid.normalIndices.size(); k < tIndSize; k++) {
                int normalIndex = oid.normalIndices.get(k) * 3;
                int ni = k * 3;
                // Throws only when some face lists vertex normals while the normals array, sized
                // from the metadata count, is empty.
                if (normals.length == 0) {
                    RajLog.e("[" + this.getClass().getName() + "] " + "There are no normals specified for this model. Please re-export with normals.");
                    throw new ParsingException("[" + this.getClass().getName() + "] " + "There are no normals specified for this model. Please re-export with normals.");
                } else {
                    aNormals[ni] = normals[normalIndex];
                    aNormals[ni + 1] = normals[normalIndex + 1];
                    aNormals[ni + 2] = normals[normalIndex + 2];
                }
            }

            // The per-corner arrays replace the object's geometry in one call before its material
            // is set.
            oid.targetObj.setData(aVertices, aNormals, aTexCoords, aColors, aIndices);
            try {
                // A material index that was never registered has no MaterialDef, and setMaterial
                // then gives the object a random color.
                matLib.setMaterial(oid.targetObj, oid.materialIndex);
            } catch (ATexture.TextureException e) {
                e.printStackTrace();
                throw new ParsingException("[" + this.getClass().getName() + "] " + e.getMessage());
            }
            mRootObject.addChild(oid.targetObj);
        }

        // A single-material model returns its only child as the root object instead of a wrapper
        // holding it.
        if (mRootObject.getNumChildren() == 1)
            mRootObject = mRootObject.getChildAt(0);

        return this;
    }

    /**
     * Starts a worker that reads floats from the given parser, which must sit on the vertices
     * START_ARRAY, up to the matching END_ARRAY. It then sets verticesReady and closes the parser.
     * A worker that fails or runs out of input before that sets parseFailed instead. The call
     * returns at once.
     */
    private void parseVertices(final JsonParser parser) throws IOException {
        Thread parsing = new Thread(new Runnable() {
            @Override
            public void run() {
                int elementsCounter = 0;
                boolean parsing = true;
                while (parsing) {
                    try {
                        JsonToken token2 = parser.nextToken();
                        if (token2 == null)
                            break;

                        if (JsonToken.END_ARRAY.equals(token2)) {
                            parsing = false;
                            // Set before close, after the last element is stored, so parse() sees
                            // every float once it reads the flag.
                            verticesReady = true;
                            parser.close();
                            break;
                        }
                        // Uses this class's parseFloat on the token text; more values than the
                        // metadata count throw ArrayIndexOutOfBoundsException, which is caught and
                        // ends the worker.
                        vertices[elementsCounter++] = parseFloat(parser.getText());

                    } catch (Exception e) {
                        e.printStackTrace();
                        parsing = false;
                    }
                }
                // Reached with the flag unset after a null token or a caught exception, so parse()
                // stops waiting and throws.
                if (!verticesReady)
                    parseFailed = true;
            }
        });
        parsing.start();
    }

    /**
     * Same worker pattern as parseVertices for the uvs array: parses the text of each token with
     * parseFloat up to the first END_ARRAY, then sets uvsReady and closes the parser, or sets
     * parseFailed if it stops earlier.
     */
    private void parseUvs(final JsonParser parser) throws ParsingException, IOException {
        Thread parsing = new Thread(new Runnable() {
            @Override
            public void run() {
                int elementsCounter = 0;
                boolean parsing = true;
                while (parsing) {
                    try {
                        JsonToken token2 = parser.nextToken();
                        if (token2 == null)
                            break;

                        if (JsonToken.END_ARRAY.equals(token2)) {
                            parsing = false;
                            uvsReady = true;
                            parser.close();
                            break;
                        }
                        uvs[elementsCounter++] = parseFloat(parser.getText());

                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        parsing = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        parsing = false;
                    }
                }
                if (!uvsReady)
                    parseFailed = true;
            }

        });
        parsing.start();
    }

    /**
     * Same worker pattern for normals, but each value is read with Jackson's getFloatValue, which
     * throws on a non-numeric token; that exception ends the worker and sets parseFailed.
     */
    private void parseNormals(final JsonParser parser) throws ParsingException, IOException {
        Thread parsing = new Thread(new Runnable() {
            @Override
            public void run() {
                int elementsCounter = 0;
                boolean parsing = true;
                while (parsing) {
                    try {
                        JsonToken token2 = parser.nextToken();
                        if (token2 == null)
                            break;

                        if (JsonToken.END_ARRAY.equals(token2)) {
                            parsing = false;
                            normalsReady = true;
                            parser.close();
                            break;
                        }
                        normals[elementsCounter++] = parser.getFloatValue();

                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        parsing = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        parsing = false;
                    }
                }
                if (!normalsReady)
                    parseFailed = true;
            }

        });
        parsing.start();
    }

    /**
     * Reads the faces array as ints into faces on a new thread, setting facesCount and facesReady
     * at its END_ARRAY. The parser passed in is the main one.
     */
    private void parseFaces(final JsonParser parser) throws ParsingException, IOException {
        Thread parsing = new Thread(new Runnable() {
            @Override
            public void run() {
                int elementsCounter = 0;
                boolean parsing = true;
                while (parsing) {
                    try {
                        JsonToken token2 = parser.nextToken();
                        if (token2 == null)
                            break;

                        if (JsonToken.END_ARRAY.equals(token2)) {
                            parsing = false;
                            facesCount = elementsCounter;
                            facesReady = true;
                            parser.close();
                            break;
                        }
                        // Face ints use this class's parseInt on the token text; an entry beyond
                        // the 14-per-face room throws and is caught, ending the worker with
                        // parseFailed set.
                        faces[elementsCounter++] = parseInt(parser.getText());

                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        parsing = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        parsing = false;
                    }
                }
                if (!facesReady)
                    parseFailed = true;
            }

        });
        parsing.start();

    }

    /**
     * Fills materials from a tree node, one ModelMaterial per element in order. DbgName is read
     * from each element without a null check, while mapDiffuse and mapSpecular are optional;
     * materials must already hold at least as many slots as there are elements.
     */
    private void parseMaterials(JsonNode materialNode) throws ParsingException, IOException {
        Log.i(TAG, "start materials");
        Iterator<JsonNode> materialsIterator = materialNode.iterator();
        int materialIndex = 0;

        while (materialsIterator.hasNext()) {
            ModelMaterial m = new ModelMaterial();

            JsonNode mm = materialsIterator.next();

            m.DbgName = mm.get("DbgName").asText();

            if (mm.get("mapDiffuse") != null) {
                m.mapDiffuse = mm.get("mapDiffuse").asText();
            }
            if (mm.get("mapSpecular") != null) {
                m.mapSpecular = mm.get("mapSpecular").asText();
            }

            materials[materialIndex++] = m;
        }
        materialsReady = true;
    }

    /**
     * Hand-written decimal parser: skips leading characters that are not a digit, '-' or '.', then
     * reads an optional '-', integer digits, an optional fraction and an optional exponent,
     * stopping without error at the first character that fits none. Example: "-1.25e2" gives -1,
     * then -1.25, then -125.
     */
    public static float parseFloat(final String f) {
        int pos = 0, len = f.length();
        double c;
        float ret;
        boolean neg;

        while (pos < len && ((f.charAt(pos) < '0' || f.charAt(pos) > '9') && f.charAt(pos) != '-' && f.charAt(pos) != '.')) {
            pos++;
        }

        // With no digit, '-' or '.' in the text, pos equals len here and charAt throws
        // StringIndexOutOfBoundsException.
        if (f.charAt(pos) == '-') {
            neg = true;
            pos++;
        } else {
            neg = false;
        }

        // Digits accumulate in a double and are narrowed to float only once the integer part is
        // complete.
        c = 0;
        while (pos < len && f.charAt(pos) <= '9' && f.charAt(pos) >= '0') {
            c *= 10;
            c += f.charAt(pos) - '0';
            pos++;
        }

        if (neg) {
            ret = (float) -c;
        } else {
            ret = (float) c;
        }
        if (pos < len && f.charAt(pos) == '.') {
            pos++;
            double mul;
            c = 0;
            mul = 1;

            while (pos < len && f.charAt(pos) <= '9' && f.charAt(pos) >= '0') {
                c *= 10;
                c += f.charAt(pos) - '0';
                mul *= 10;
                pos++;
            }
            // neg still holds the mantissa sign, so the fraction moves the value away from zero:
            // -1 and .25 make -1.25.
            if (neg) {
                ret -= (float) c / (float) mul;
            } else {
                ret += (float) c / (float) mul;
            }
        }
        // The character right after 'e' or 'E' is consumed only when it is a sign, and only '-'
        // makes the exponent negative. Digits are read from there on.
        if (pos < len && (f.charAt(pos) == 'e' || f.charAt(pos) == 'E')) {
            pos++;
            // neg is reused for the exponent sign and no longer says anything about the mantissa,
            // whose sign is already in ret.
            if (f.charAt(pos) == '-') {
                neg = true;
            } else {
                neg = false;
            }
            if (f.charAt(pos) == '-' || f.charAt(pos) == '+')
                pos++;
            c = 0;
            while (pos < len && f.charAt(pos) <= '9' && f.charAt(pos) >= '0') {
                c *= 10;
                c += f.charAt(pos) - '0';
                pos++;
            }
            // Negative exponents divide: 1.5e-2 gives 1.5 / 100 = 0.015.
            if (neg)
                ret /= (float) Math.pow(10, c);
            else
                ret *= (float) Math.pow(10, c);
        }
        return ret;
    }

    /**
     * Builds the value as a negative number and flips the sign at the end, so the range reaches
     * Integer.MIN_VALUE. Example: "123" runs -1, -12, -123 and returns 123, and "-45" runs -4, -45
     * and returns -45. An empty string throws StringIndexOutOfBoundsException at charAt(0).
     */
    public static int parseInt(String s) {
        int num = 0;
        int sign = -1;
        int len = s.length();
        int i = 1;
        final char ch = s.charAt(0);
        if (ch == '-') {
            sign = 1;
        } else {
            num = '0' - ch;
        }

        while (i < len) {
            num = num * 10 + '0' - s.charAt(i++);
        }

        return sign * num;
    }

    /**
     * Reads the whole stream into memory, gunzips it through a 1024-byte buffer and returns the
     * bytes as text in the platform default charset; input that is not gzip data makes
     * GZIPInputStream throw an IOException, which parse() only prints.
     */
    private String decompress(InputStream in) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(IOUtils.toByteArray(in));
        GZIPInputStream gis = new GZIPInputStream(bais, 1024);

        // Buffer for reading the decompressed data
        byte[] buf = new byte[1024];
        String content = "";
        int len;
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        while ((len = gis.read(buf)) != -1) {
            sb.write(buf, 0, len);
        }

        gis.close();
        bais.close();
        content = sb.toString();
        buf = null;
        sb = null;

        return content;

    }

    /**
     * Reverse of decompress: reads the stream as text, encodes it in the platform default charset
     * and returns it gzip-compressed; the text length only sets the output buffer's starting
     * capacity.
     */
    private byte[] getGzip(InputStream in) throws IOException {
        StringWriter writer = new StringWriter();
        IOUtils.copy(in, writer);
        String theString = writer.toString();

        ByteArrayOutputStream baos = new ByteArrayOutputStream(theString.length());
        GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
        gzipOut.write(theString.getBytes());
        gzipOut.close();

        byte[] gzipBuff = baos.toByteArray();
        baos.close();

        return gzipBuff;
    }

    /**
     * Positions count from the least significant bit: isBitSet(43, 3) tests 43 & 8, which is 8, so
     * it returns true.
     */
    private boolean isBitSet(int value, int position) {
        return (value & (1 << position)) != 0;
    }

    /**
     * Holds one MaterialDef per material index, added the first time a face uses that index, and
     * builds a Material for an object from that definition; addMaterial must run for an index
     * before setMaterial can give it colors and textures.
     */
    protected class MaterialLib {
        private String mResourcePackage;
        public HashMap<Integer, MaterialDef> myMaterials;
        private int n;

        public MaterialLib() {
            myMaterials = new HashMap<Integer, LoaderJSON.MaterialDef>();
        }

        /**
         * Joins the face-side ModelMaterial with the JSON material of the same name, so the
         * material list must contain its DbgName, as the lookup result is read without a check.
         * Ambient is the int sum of the ambient and emissive colors. The resource package is kept
         * for setMaterial's texture lookups and replaced on each call.
         */
        public void addMaterial(ModelMaterial material, int key, String resourcePackage) {
            mResourcePackage = resourcePackage;

            MaterialDef matDef = new MaterialDef();
            matDef.name = material.DbgName;
            JsonMaterials.JsonMaterial jsonMaterial = jsonMaterials.materialMap.get(matDef.name);

            matDef.diffuseColor = jsonMaterial.color;
            matDef.specularColor = jsonMaterial.specular;
            matDef.ambientColor = jsonMaterial.ambient + jsonMaterial.emissive;
            matDef.alpha = jsonMaterial.opacity;
            matDef.transparent = jsonMaterial.transparent;
            matDef.specularCoefficient = jsonMaterial.shininess;

            if (material.mapDiffuse != null)
                matDef.diffuseTexture = material.mapDiffuse;
            if (material.mapSpecular != null)
                matDef.specularColorTexture = material.mapSpecular;
            myMaterials.put(key, matDef);

        }

        /**
         * Always uses Lambert diffuse lighting, adds Phong specular and texture layers as the
         * stored definition allows, then marks the object transparent when alpha is below 1 or the
         * transparent flag is set.
         */
        public void setMaterial(Object3D object, int materialIndex) throws ATexture.TextureException {

            MaterialDef matDef = myMaterials.get(materialIndex);

            boolean hasTexture = (matDef != null && matDef.diffuseTexture != null);
            boolean hasBump = (matDef != null && matDef.bumpTexture != null);
            // Compared as signed ints: 0xff000000 is -16777216, so opaque black does not count as
            // specular while 0xff000001 does, and so does any color with a clear top bit, such as
            // 0x00ffffff.
            boolean hasSpecular = (matDef != null && matDef.specularColor > 0xff000000 && matDef.specularCoefficient > 0f);
            boolean transparent = (matDef != null && matDef.transparent);
            if (transparent)
                ;
            boolean hasSpecularTexture = (matDef != null && matDef.specularColorTexture != null);

            Material mat = new Material();
            mat.enableLighting(true);
            DiffuseMethod.Lambert lambertMethod = new DiffuseMethod.Lambert();
            mat.setDiffuseMethod(lambertMethod);

            if (matDef != null) {
                // Alpha from 0 to 1 becomes the top byte over the diffuse RGB: alpha 0.5 gives
                // 127, so the color is 0x7f000000 | rgb.
                mat.setColor(((int) (matDef.alpha * 255f)) << 24 & 0xff000000 | matDef.diffuseColor & 0x00ffffff);
            } else {
                // Without a definition the color is a random RGB with a zero alpha byte, as the
                // product stays below 0x01000000.
                mat.setColor((int) (Math.random() * 0x00ffffff));
            }

            if (hasSpecular || hasSpecularTexture) {
                SpecularMethod.Phong method = new SpecularMethod.Phong();
                method.setSpecularColor(matDef.specularColor);
                method.setShininess(matDef.specularCoefficient);
                mat.setSpecularMethod(method);
            }

            if (hasTexture) {
                // Resource models look the texture up by name without extension as both drawable
                // and raw. A raw match is loaded as ETC1, with the drawable decoded as bitmap when
                // it exists, else null, and wins over a drawable alone; texture names are prefixed
                // with the object name.
                if (LoaderJSON.this.mFile == null) {
                    String textureName = getFileNameWithoutExtension(matDef.diffuseTexture);
                    int resID = mResources.getIdentifier(textureName, "drawable", mResourcePackage);
                    int etc1ID = mResources.getIdentifier(textureName, "raw", mResourcePackage);

                    if (etc1ID != 0) {
                        Etc1Texture texture = null;
                        mat.addTexture(new Texture(object.getName() + textureName, texture = new Etc1Texture(object.getName() + etc1ID, etc1ID, (resID != 0) ? BitmapFactory.decodeResource(mResources, resID) : null)));
                    } else if (resID != 0) {
                        Texture tex = new Texture(object.getName() + textureName, resID);
                        tex.getBitmap().setHasAlpha(true);
                        mat.addTexture(new Texture(tex));
                    }
                } else {
                    // File models take textures from the model file's directory, keeping only the
                    // file name of the stored path; .pkm files are read as ETC1 from a stream, and
                    // anything else is decoded as a bitmap.
                    String textureFullPath = mFile.getParent() + File.separatorChar + getOnlyFileName(matDef.diffuseTexture);
                    if (textureFullPath.endsWith(".pkm")) {
                        FileInputStream fIn = null;

                        try {
                            fIn = new FileInputStream(textureFullPath);
                            mat.addTexture(new Texture(getOnlyFileName(matDef.diffuseTexture), new Etc1Texture(getOnlyFileName(matDef.diffuseTexture) + "etc1", fIn, null)));
                        } catch (FileNotFoundException fnfe) {
                            Log.e("LoaderOBJ", "File decode error", fnfe);
                        } finally {
                            try {
                                if (fIn != null)
                                    fIn.close();
                            } catch (IOException ignore) {
                            }
                        }

                    } else {
                        mat.addTexture(new Texture(getOnlyFileName(matDef.diffuseTexture), BitmapFactory.decodeFile(textureFullPath)));
                    }
                }
                // With a diffuse texture the material color gets zero influence, so the texture
                // alone sets the surface color.
                mat.setColorInfluence(0);
            }

            // Bump maps load as normal-map textures, from a drawable resource by name or from the
            // model file's directory.
            if (hasBump) {
                if (mFile == null) {
                    int resID = mResources.getIdentifier(getFileNameWithoutExtension(matDef.bumpTexture), "drawable", mResourcePackage);
                    mat.addTexture(new NormalMapTexture(object.getName() + resID, resID));
                } else {
                    String textureFullPath = mFile.getParent() + File.separatorChar + getOnlyFileName(matDef.bumpTexture);
                    mat.addTexture(new NormalMapTexture(getOnlyFileName(matDef.bumpTexture), BitmapFactory.decodeFile(textureFullPath)));
                }
            }

            // Specular maps follow the same lookup as bump maps and sit alongside the Phong method
            // added above.
            if (hasSpecularTexture) {
                if (mFile == null) {
                    int resID = mResources.getIdentifier(getFileNameWithoutExtension(matDef.specularColorTexture), "drawable", mResourcePackage);
                    mat.addTexture(new SpecularMapTexture(object.getName() + resID, resID));
                } else {
                    String textureFullPath = mFile.getParent() + File.separatorChar + getOnlyFileName(matDef.specularColorTexture);
                    mat.addTexture(new SpecularMapTexture(getOnlyFileName(matDef.specularColorTexture), BitmapFactory.decodeFile(textureFullPath)));
                }
            }

            object.setMaterial(mat);
            // Alpha below 1 or the transparent flag both mark the object transparent, after its
            // material is set.
            if (matDef != null && (matDef.alpha < 1.0f || matDef.transparent)) {
                object.setTransparent(true);
            }
        }

    }

    /**
     * Per-material collection of triangle-corner indices; each corner appends one entry to
     * vertexIndices and, when present in the face data, one to texCoordIndices and normalIndices,
     * which parse() expands into flat arrays for targetObj.
     */
    protected class ObjIndexData {

        public String materialName;
        public boolean quads;
        public ArrayList<Integer> vertexIndices;
        public ArrayList<Integer> texCoordIndices;
        public ArrayList<Integer> colorIndices;
        public ArrayList<Integer> normalIndices;
        public Object3D targetObj;
        public int materialIndex;

        public ObjIndexData(Object3D targetObj) {
            this.targetObj = targetObj;
            this.quads = false;
            vertexIndices = new ArrayList<Integer>();
            texCoordIndices = new ArrayList<Integer>();
            colorIndices = new ArrayList<Integer>();
            normalIndices = new ArrayList<Integer>();
        }

    }

    /**
     * Indexes the material records by name for addMaterial; with two records of the same name the
     * later one replaces the earlier, and a record without a name is stored under the null key.
     */
    protected class JsonMaterials {
        public HashMap<String, JsonMaterial> materialMap = new HashMap<String, LoaderJSON.JsonMaterials.JsonMaterial>();

        public JsonMaterials(MyMaterial[] materialArray) {
            JsonMaterial jsonMaterial;
            int materialSize = materialArray.length;
            for (int i = 0; i < materialSize; i++) {
                jsonMaterial = new JsonMaterial();
                if (materialArray[i].name != null)
                    jsonMaterial.name = materialArray[i].name;
                jsonMaterial.transparent = materialArray[i].transparent;
                jsonMaterial.color = materialArray[i].color;
                jsonMaterial.specular = materialArray[i].specular;
                jsonMaterial.shininess = materialArray[i].shininess;
                jsonMaterial.opacity = materialArray[i].opacity;
                jsonMaterial.reflectivity = materialArray[i].reflectivity;
                jsonMaterial.emissive = materialArray[i].emissive;
                if (materialArray[i].type != null)
                    jsonMaterial.type = materialArray[i].type;
                Log.i(TAG, String.valueOf(jsonMaterial.name));
                materialMap.put(jsonMaterial.name, jsonMaterial);
            }
        }

        /**
         * Plain holder for one material record: colors as packed ARGB ints, shininess, opacity,
         * reflectivity and the transparent flag.
         */
        class JsonMaterial {
            public String name, type;
            public int color, specular, emissive, ambient, shininess;

            public float opacity, reflectivity;
            public boolean transparent;
        }
    }

}
