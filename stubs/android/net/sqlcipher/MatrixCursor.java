// Stand-in for SQLCipher's net.sqlcipher.MatrixCursor: the platform MatrixCursor under SQLCipher's Cursor type.
package net.sqlcipher;

public class MatrixCursor extends android.database.MatrixCursor implements Cursor {
    public MatrixCursor(String[] columnNames) {
        super(columnNames);
    }
}
