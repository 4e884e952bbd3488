/*
 * Keeps an in-memory copy of one stored audio record and turns server Audio data, local files or
 * remote URLs into queued record writes. Rows are keyed by baseCode: server audio gets the Base64
 * of "audio:" plus its id, while createLocal and createRemote use the Base64 of a random UUID and
 * an id of -1. The find methods either refresh an existing row or build a new unmanaged record.
 * The update methods compare incoming values with the bound fields and queue one RealmTransaction
 * per difference. Calls must run on a PLIThread, and the fields change only after the queued tasks
 * run and bindFields is called again.
 */
package com.alrivel.doweing.challenge;

import android.util.Base64;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import app.api.model.Audio;
import com.alrivel.doweing.model.AudioRecord;

public class AudioCache extends GroupMedia<AudioRecord> {

    private long id;
    private Long pointId;
    private String title;
    private String remoteUrl;
    private long fileSize;
    private long lastModified;
    private Long bundleId;
    private String localPath;
    @SuppressWarnings("FieldCanBeLocal")
    private Long eventRef;

    @SuppressWarnings("unchecked")
    AudioCache(AudioRecord record) {
        // Only records with a real id, not -1, register with the thread here. Records from
        // createLocal and createRemote reach a thread's queue only once an update or commit queues
        // a task.
        super(record.getId() != -1, AudioRecord.class, "baseCode", record.getBaseCode(), record);
    }

    /**
     * Queries the id column rather than the baseCode key, and returns null when no row matches.
     */
    static AudioCache findById(long id) {
        Realm realm = AppCleaner.getRealm();
        RealmQuery<AudioRecord> query = realm.where(AudioRecord.class);
        query.equalTo("id", id);
        AudioRecord record = query.findFirst();
        if (record != null) return fromRealm(record);
        return null;
    }

    static AudioCache fromRealm(AudioRecord realm) {
        return new AudioCache(realm);
    }

    /**
     * baseCode depends only on the server id, so the same audio always maps to the same key and
     * the same file under baseDir, and getRealmObject finds any stored row with that key.
     * updateFrom then compares the audio against fields bound from the new record.
     */
    static AudioCache fromSocialAudio(final Audio audio, Pin event) {
        if (audio == null) throw new IllegalArgumentException("socialAudio == null");

        final String baseCode = Base64.encodeToString(("audio:" + audio.id).getBytes(), Base64.NO_WRAP);
        AudioCache cache = fromRealm(new AudioRecord(
            audio.id,
            audio.pointId,
            audio.title,
            audio.url,
            audio.fileSize,
            audio.lastModified,
            audio.bundleId,
            baseCode,
            new File(baseDir, baseCode).toString(),
            null
        ));
        cache.updateFrom(audio, event);
        return cache;
    }

    /**
     * Matches on the file's absolute path. A found row has its local-file fields refreshed;
     * otherwise a new local-only record is built.
     */
    static AudioCache findByLocalFile(File localFile) {
        if (localFile == null) throw new IllegalArgumentException("localFile == null");

        AudioCache cache = null;
        Realm realm = AppCleaner.getRealm();
        RealmQuery<AudioRecord> query = realm.where(AudioRecord.class);
        query.equalTo("localPath", localFile.getAbsolutePath());
        AudioRecord record = query.findFirst();
        if (record != null) cache = fromRealm(record);

        if (cache != null) {
            cache.updateLocalFile(localFile);
        } else {
            cache = createLocal(localFile);
        }
        return cache;
    }

    /**
     * Matches the url column exactly; on a miss, a remote record is built with a fresh random key.
     */
    static AudioCache findByRemoteUrl(String remoteUrl) {
        if (remoteUrl == null) throw new IllegalArgumentException("remoteUrl == null");

        AudioCache cache = null;
        Realm realm = AppCleaner.getRealm();
        RealmQuery<AudioRecord> query = realm.where(AudioRecord.class);
        query.equalTo("url", remoteUrl);
        AudioRecord record = query.findFirst();
        if (record != null) cache = fromRealm(record);

        if (cache != null) {
            cache.updateRemoteUrl(remoteUrl);
        } else {
            cache = createRemote(remoteUrl);
        }
        return cache;
    }

    /**
     * Takes the title, size and modified time from the file and uses its absolute path as the
     * local path, with no remote URL, so the audio counts as local only. Each call makes a new
     * random key, so two calls for one file create two records.
     */
    private static AudioCache createLocal(File localFile) {
        if (localFile == null) throw new IllegalArgumentException("localFile == null");

        String baseCode = Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP);
        AudioCache cache = fromRealm(new AudioRecord(
            -1,
            null,
            localFile.getName(),
            null,
            localFile.length(),
            localFile.lastModified(),
            null,
            baseCode,
            localFile.getAbsolutePath(),
            null
        ));
        cache.updateLocalFile(localFile);
        return cache;
    }

    /**
     * The title is the last path segment as java.io.File parses it, so "x/y/clip.mp3" gives
     * "clip.mp3". Size and modified time start at 0, and the local path is a new file under
     * baseDir named by the key.
     */
    private static AudioCache createRemote(String remoteUrl) {
        if (remoteUrl == null) throw new IllegalArgumentException("remoteUrl == null");

        String baseCode = Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP);
        AudioCache cache = fromRealm(new AudioRecord(
            -1,
            null,
            new File(remoteUrl).getName(),
            remoteUrl,
            0,
            0,
            null,
            baseCode,
            new File(baseDir, baseCode).toString(),
            null
        ));
        cache.updateRemoteUrl(remoteUrl);
        return cache;
    }

    @Override
    void bindFields(AudioRecord record, Object[] args) {
        this.id = record.getId();
        this.pointId = record.getPointId();
        this.title = record.getTitle();
        this.remoteUrl = record.getRemoteUrl();
        this.fileSize = record.getFileSize();
        this.lastModified = record.getLastModified();
        this.bundleId = record.getBundleId();
        this.localPath = record.getLocalPath();
        record.getDuration();
        this.eventRef = (record.getEvent() != null)
                ? record.getEvent().getId()
                : null;
    }

    /**
     * Compares ids only. The task resolves the Pin in the transaction's realm, and a null event
     * clears the link.
     */
    boolean updateEvent(final Pin event) {
        Long eventId = (event != null) ? event.getId() : null;
        boolean changed = !Objects.equals(this.eventRef, eventId);

        if (changed) {
            this.addTransactionTask(new RealmTransaction<AudioRecord>() {
                @Override
                public void execute(Realm realm, AudioRecord record) {
                    record.setEvent((event != null) ? event.getRealmObject(realm) : null);
                }
            });
        }
        return changed;
    }

    /**
     * Each field that differs from its bound value queues a setter task and sets changed. The
     * fields keep their old values until the tasks run and bindFields repeats, so a second call
     * before then queues the same writes again.
     */
    boolean updateFrom(final Audio audio, final Pin event) {
        if (audio == null) throw new IllegalArgumentException("socialAudio == null");

        boolean changed = false;
        if (!Objects.equals(this.pointId, audio.pointId)) {
            this.addTransactionTask(new RealmTransaction<AudioRecord>() {
                @Override
                public void execute(Realm realm, AudioRecord record) {
                    record.setPointId(audio.pointId);
                }
            });
            changed = true;
        }
        if (!Objects.equals(this.title, audio.title)) {
            this.addTransactionTask(new RealmTransaction<AudioRecord>() {
                @Override
                public void execute(Realm realm, AudioRecord record) {
                    record.setTitle(audio.title);
                }
            });
            changed = true;
        }
        if (!Objects.equals(this.remoteUrl, audio.url)) {
            this.addTransactionTask(new RealmTransaction<AudioRecord>() {
                @Override
                public void execute(Realm realm, AudioRecord record) {
                    record.setRemoteUrl(audio.url);
                }
            });
            changed = true;
        }
        if (!Objects.equals(this.lastModified, audio.lastModified)) {
            this.addTransactionTask(new RealmTransaction<AudioRecord>() {
                @Override
                public void execute(Realm realm, AudioRecord record) {
                    record.setLastModified(audio.lastModified);
                }
            });
            changed = true;
        }
        if (!Objects.equals(this.bundleId, audio.bundleId)) {
            this.addTransactionTask(new RealmTransaction<AudioRecord>() {
                @Override
                public void execute(Realm realm, AudioRecord record) {
                    record.setBundleId(audio.bundleId);
                }
            });
            changed = true;
        }
        // The target link is the given event's id, or audio.pointId when event is null. In that
        // case the Pin returned by findById is passed, and a null result clears the link.
        if (!Objects.equals(this.eventRef, (event != null) ? event.getId() : audio.pointId)) {
            changed |= this.updateEvent(
                (event != null) ? event : Pin.findById((event != null) ? event.getId() : audio.pointId)
            );
        }
        return changed;
    }

    boolean updateLocalFile(final File localFile) {
        if (localFile == null) throw new IllegalArgumentException("localFile == null");

        // localOnly comes from the bound remoteUrl, not from any queued change. Title and modified
        // time follow the file only for local-only audio; audio with a remote URL keeps the
        // server's values.
        final boolean localOnly = (this.getRemoteUrl() == null);
        final String title = localFile.getName();
        boolean changed = false;

        if (localOnly && !Objects.equals(this.title, title)) {
            this.addTransactionTask(new RealmTransaction<AudioRecord>() {
                @Override
                public void execute(Realm realm, AudioRecord record) {
                    record.setTitle(title);
                }
            });
            changed = true;
        }
        final long lastModified = localFile.lastModified();
        if (localOnly && !Objects.equals(this.lastModified, lastModified)) {
            this.addTransactionTask(new RealmTransaction<AudioRecord>() {
                @Override
                public void execute(Realm realm, AudioRecord record) {
                    record.setLastModified(lastModified);
                }
            });
            changed = true;
        }
        // The local path is synced whether or not the audio is local only.
        final String localPath = localFile.getAbsolutePath();
        if (!Objects.equals(this.localPath, localPath)) {
            this.addTransactionTask(new RealmTransaction<AudioRecord>() {
                @Override
                public void execute(Realm realm, AudioRecord record) {
                    record.setLocalPath(localPath);
                }
            });
            changed = true;
        }
        return changed;
    }

    /**
     * null is rejected, so this can set or change a remote URL but never clear it.
     */
    boolean updateRemoteUrl(final String remoteUrl) {
        if (remoteUrl == null) throw new IllegalArgumentException("remoteUrl == null");

        boolean changed = false;
        if (!Objects.equals(this.remoteUrl, remoteUrl)) {
            this.addTransactionTask(new RealmTransaction<AudioRecord>() {
                @Override
                public void execute(Realm realm, AudioRecord record) {
                    record.setRemoteUrl(remoteUrl);
                }
            });
            changed = true;
        }
        return changed;
    }

    @Override
    public long getFileSize() {
        return this.fileSize;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    /**
     * Builds a new File from the bound local path on every call.
     */
    @Override
    public File getLocalFile() {
        return new File(this.localPath);
    }

    @Override
    public String getRemoteUrl() {
        return this.remoteUrl;
    }

    /**
     * True while no remote URL is bound, the same test updateLocalFile uses.
     */
    @Override
    public boolean isLocalOnly() {
        return (this.remoteUrl == null);
    }

    /**
     * Always queues a touch task, which also registers this cache with the current PLIThread, so
     * its queue runs even when nothing changed. Always returns true.
     */
    @SuppressWarnings("SameReturnValue")
    public boolean commit() {
        this.addTransactionTask(new RealmTransaction<AudioRecord>() {
            @Override
            public void execute(Realm realm, AudioRecord record) {
                record.touch();
            }
        });
        return true;
    }

    public long getId() {
        return this.id;
    }

    public Long getPointId() {
        return this.pointId;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    /**
     * A null pointId prints as "null" under %d, and the path is taken through getLocalFile.
     */
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH,
            "audio[id: %d, pointId: %d, localPath: %s, remoteUrl: %s]",
            this.getId(),
            this.getPointId(),
            this.getLocalFile().getAbsolutePath(),
            this.getRemoteUrl()
        );
    }
}
