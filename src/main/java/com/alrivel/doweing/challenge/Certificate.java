package com.alrivel.doweing.challenge;

import android.util.Base64;

import app.api.model.Picture;

import com.alrivel.doweing.db.ImageModel;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;
import java.util.Objects;

/**
 * An image (see MediaFile): a pin's picture from the server (Picture), or an image known by URL
 * or by a local file not yet uploaded.
 */
public class Certificate extends MediaFile {

    Certificate(ImageModel record) {
        super(record);
    }

    /**
     * Returns null when no server picture has this id.
     */
    public static Certificate findById(long id) {
        RealmQuery<ImageModel> query = AppCleaner.getRealm().where(ImageModel.class);
        query.equalTo("id", Long.valueOf(id));
        ImageModel record = query.findFirst();
        return record != null ? new Certificate(record) : null;
    }

    public static Certificate fromRecord(ImageModel record) {
        return new Certificate(record);
    }

    public static Certificate fromModel(ImageModel record) {
        return fromRecord(record);
    }

    /**
     * The stored image with this URL, or a new URL-only one, keyed by the URL itself so that the
     * same URL always leads to the same record. Safe on any thread: a new one is stored only when
     * a record links to it inside a write.
     */
    public static Certificate fromUrl(String url) {
        if (url == null) throw new IllegalArgumentException("url == null");
        RealmQuery<ImageModel> query = AppCleaner.getRealm().where(ImageModel.class);
        query.equalTo("url", url);
        ImageModel record = query.findFirst();
        if (record == null) {
            String baseCode = Base64.encodeToString(("url:" + url).getBytes(), Base64.NO_WRAP);
            record = new ImageModel(-1, null, null, url, 0, 0, null, baseCode, new File(baseDir, baseCode).toString());
        }
        return new Certificate(record);
    }

    /**
     * The stored image for this local file, or a new local-only one (needsUpload is true). Safe
     * on any thread, as fromUrl.
     */
    static Certificate fromFile(File file) {
        RealmQuery<ImageModel> query = AppCleaner.getRealm().where(ImageModel.class);
        query.equalTo("localPath", file.getAbsolutePath());
        ImageModel record = query.findFirst();
        if (record == null) {
            String baseCode = Base64.encodeToString(("file:" + file.getAbsolutePath()).getBytes(), Base64.NO_WRAP);
            record = new ImageModel(-1, null, file.getName(), null, file.lastModified(), file.lastModified(), null,
                    baseCode, file.getAbsolutePath());
        }
        return new Certificate(record);
    }

    /**
     * Builds the picture from the server object, keyed by Base64 of "picture:&lt;id&gt;" as
     * AudioCache does, then runs updateFrom, which links it to its pin. The group is the one the
     * picture was posted in; a picture reaches its group through its pin, so it is not kept.
     */
    public static Certificate create(final Picture picture, Pin pin, Group2 group) {
        if (picture == null) throw new IllegalArgumentException("picture == null");
        String baseCode = Base64.encodeToString(("picture:" + picture.id).getBytes(), Base64.NO_WRAP);
        Certificate res = new Certificate(new ImageModel(picture.id, picture.pointId, picture.filename, picture.url,
                picture.createdAt, picture.updatedAt, picture.deletedAt, baseCode,
                new File(baseDir, baseCode).toString()));
        res.updateFrom(picture, pin, group);
        return res;
    }

    /**
     * Queues the picture's fields when any differs from the bound values, and the link to its pin
     * (the given one, else the pin with the picture's pointId). Returns whether anything was
     * queued.
     */
    boolean updateFrom(final Picture picture, final Pin pin, Group2 group) {
        if (picture == null) throw new IllegalArgumentException("picture == null");
        boolean changed = false;
        if (getId() != picture.id || !Objects.equals(getPointId(), picture.pointId)
                || !Objects.equals(getTitle(), picture.filename) || !Objects.equals(getRemoteUrl(), picture.url)
                || getCreatedTime() != picture.createdAt || getUpdatedAt() != picture.updatedAt
                || !Objects.equals(getDeletedAt(), picture.deletedAt)) {
            addTransactionTask(new RealmTransaction<ImageModel>() {
                @Override
                public void execute(Realm realm, ImageModel record) {
                    record.setId(picture.id);
                    record.setPointId(picture.pointId);
                    record.setFileName(picture.filename);
                    record.setUrl(picture.url);
                    record.setCreatedAt(picture.createdAt);
                    record.setUpdatedAt(picture.updatedAt);
                    record.setDeletedAt(picture.deletedAt);
                }
            });
            changed = true;
        }
        if (!Objects.equals(getPointRef(), pin != null ? pin.getId() : picture.pointId)) {
            final Pin target = pin != null ? pin : Pin.findById(picture.pointId);
            addTransactionTask(new RealmTransaction<ImageModel>() {
                @Override
                public void execute(Realm realm, ImageModel record) {
                    record.setPoint(target != null ? target.getRealmObject(realm) : null);
                }
            });
            changed = true;
        }
        return changed;
    }

    /**
     * Queues a touch() so the record is written and rebound even when no field changed. Always
     * returns true.
     */
    public boolean commit() {
        addTransactionTask(new RealmTransaction<ImageModel>() {
            @Override
            public void execute(Realm realm, ImageModel record) {
                record.touch();
            }
        });
        return true;
    }

    public String getDownloadUrl() {
        return getRemoteUrl();
    }

    public File getFile() {
        return getLocalFile();
    }

    public boolean isLocalFile() {
        return isLocalOnly();
    }

    /** A local image that was never uploaded. */
    public boolean needsUpload() {
        return isLocalOnly();
    }
}
