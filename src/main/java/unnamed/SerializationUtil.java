/*
 * Turns a Serializable value into Base64 text of its Java serialization and back; deserialize
 * reads what serialize writes, and both use Base64.DEFAULT.
 */
package unnamed;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class SerializationUtil<E> {
    /**
     * Java-serializes the value and Base64-encodes it with Base64.DEFAULT, the mode that wraps
     * lines. Both null input and an I/O failure return null.
     */
    public static String serialize(Serializable serializableVal) {
        String stringifiedObj = null;
        if (serializableVal != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                new ObjectOutputStream(byteArrayOutputStream).writeObject(serializableVal);
                stringifiedObj = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return stringifiedObj;
    }

    /**
     * Returns null for null input, and also when reading the stream fails with IOException or
     * ClassNotFoundException, so callers cannot tell a failure from a null input.
     */
    public static Serializable deserialize(String quotedSerializedObj) {
        Serializable serializedObject = null;
        if (quotedSerializedObj != null) {
            try {
                ByteArrayInputStream in = new ByteArrayInputStream(Base64.decode(quotedSerializedObj, Base64.DEFAULT));
                // The result is cast only to Serializable, so the caller must cast it further to
                // the expected type.
                serializedObject = (Serializable) new ObjectInputStream(in).readObject();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
        return serializedObject;
    }
}
