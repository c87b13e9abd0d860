// Part of the stand-in server for the app's backend (not the real backend): one dialog (chat room).
package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog: its id, type (1 public group, 2 group, 3 private, as QBDialogType), name, owner and members.
 * Read and changed under the DialogStore's lock.
 */
final class Dialog {

    static final int PUBLIC_GROUP = 1;
    static final int GROUP = 2;
    static final int PRIVATE = 3;

    final String id;
    final int type;
    final String ownerId;
    final long createdAt;
    String name;
    final List<String> occupantIds = new ArrayList<String>();
    long updatedAt;

    Dialog(String id, int type, String name, String ownerId, long now) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.ownerId = ownerId;
        this.createdAt = now;
        this.updatedAt = now;
    }
}
