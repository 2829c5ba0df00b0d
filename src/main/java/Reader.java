/*
 * Declares sequential primitive reads plus a size; running out of data throws EOFException.
 */
import java.io.EOFException;

public interface Reader {
    int size();

    boolean readBoolean() throws EOFException;

    byte readByte() throws EOFException;

    int readUnsignedByte() throws EOFException;

    short readShort() throws EOFException;

    int readInt() throws EOFException;
}
