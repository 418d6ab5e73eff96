// Stand-in for SQLCipher's net.sqlcipher.Cursor (SQLCipher's native library runs only on Android): a plain
// android.database.Cursor; Wrapper hands a platform cursor on under this type.
package net.sqlcipher;

import android.database.CursorWrapper;

public interface Cursor extends android.database.Cursor {
    class Wrapper extends CursorWrapper implements Cursor {
        public Wrapper(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
