/*
 * Keeps timeline state in one StateData object that is read from a Java-serialized file at
 * construction and written back by save. Getters and setters touch only the object in memory, so
 * changes last only if save is called. A file that cannot be read or written is deleted, and a
 * fresh StateData with all fields at zero takes its place.
 */
package jp.r246.twicca.timelines.state;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * ファイルへの状態保存
 */
public final class FileStateStore extends StateStore {
    private StateData state;

    private File file = null;

    public FileStateStore(File file) {
        this.file = file;

        // A missing, non-regular or unreadable file gives default state without touching the disk.
        if (this.file.isFile() && this.file.canRead()) {
            FileInputStream fis;
            ObjectInputStream ois;
            try {
                fis = new FileInputStream(this.file);
                ois = new ObjectInputStream(fis);

                this.state = (StateData) ois.readObject();

                ois.close();
                fis.close();
            } catch (Exception e) {
                // Any read or cast failure deletes the file, so the next construction starts from
                // defaults instead of failing again.
                this.file.delete();

                this.state = new StateData();
            }
        } else {
            this.state = new StateData();
        }
    }

    @Override
    public long getLatestId() {
        return this.state.latestId;
    }

    @Override
    public void setScrollPosition(int position) {
        this.state.scrollPosition = position;
    }

    @Override
    public void setLatestId(long newId) {
        this.state.latestId = newId;
    }

    @Override
    public long getReadId() {
        return this.state.readId;
    }

    @Override
    public void setReadId(long readId) {
        this.state.readId = readId;
    }

    @Override
    public int getScrollPosition() {
        return this.state.scrollPosition;
    }

    @Override
    public void save() {
        FileOutputStream fos;
        ObjectOutputStream oos;
        try {
            // Replaces the whole file with the current state each time.
            fos = new FileOutputStream(this.file);
            oos = new ObjectOutputStream(fos);

            oos.writeObject(this.state);

            oos.close();
            fos.close();
        } catch (Exception e) {
            // After a failed write the file is removed, so a later load gets defaults rather than
            // a partial file.
            this.file.delete();
        }
    }
}
