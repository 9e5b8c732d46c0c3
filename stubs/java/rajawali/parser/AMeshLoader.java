// Stand-in for the rajawali 3D engine (no GL; it only keeps what is set on it).
package rajawali.parser;

import rajawali.Object3D;

public abstract class AMeshLoader {

    protected Object3D mRootObject;

    public AMeshLoader() {
        mRootObject = new Object3D();
    }

    /** Subclasses parse after calling this; the base has nothing to read. */
    public AMeshLoader parse() throws ParsingException {
        return this;
    }

    public Object3D getParsedObject() {
        return mRootObject;
    }
}
