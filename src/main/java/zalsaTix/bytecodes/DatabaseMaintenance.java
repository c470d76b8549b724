/*
 * Rebuilds and repairs a database by copying tables through a side file whose path is the database
 * path plus ".frag". backup creates a side database there, lets checkMetadata define its tables
 * and copies the records; writeMark then appends a 16-byte UUID tag. restoreFromBackup reads that
 * tag from the file's end: the clean tag loads the tables into the live database as they are, the
 * defragment tag first re-creates the live database, and any other tail empties the file without
 * loading. A completed load also empties the file, and checkMetadata finishes any load still held
 * in an existing side file before doing its own work.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.FileAccess;
import zalsaTix.LocalServer.IO.Stream;
import zalsaTix.LocalServer.OPEntity;
import zalsaTix.LocalServer.Replication.BoxDefragment;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.LocalServer.SwapType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DatabaseMaintenance {

    /**
     * Length of the tag that writeMark appends and restoreFromBackup reads from the end of the
     * file; a UUID takes 16 bytes, and writeMark checks that the encoded tag has this size.
     */
    private static final int MARK_SIZE = 16;
    /**
     * Tag for a side file that holds only changed tables, to be loaded into the existing database.
     */
    private static final UUID CLEAN_MARK = UUID.fromString("D89A18F6-9A64-42A4-BB95-3C87CDEBF761");
    /**
     * Tag for a side file that is a full copy; the live database is re-created before the copy is
     * loaded.
     */
    private static final UUID DEFRAG_MARK = UUID.fromString("54149F52-C0F9-43D1-AB7A-E6A751072385");

    /**
     * Config for side databases: copies the cache page count and file increment size, reports no
     * swapping, and passes creator, stream creation and existence checks to the wrapped config.
     */
    static final class NoSwapConfig extends DatabaseConfig {

        DatabaseConfig target;

        public NoSwapConfig(DatabaseConfig config) {
            target = config;
            this.CachePageCount = config.CachePageCount;
            this.FileIncSize = config.FileIncSize;
        }

        @Override
        public SwapType GetSwapType() {
            return SwapType.None;
        }

        @Override
        public String GetDataBaseCreater() {
            return target.GetDataBaseCreater();
        }

        @Override
        public Stream CreateStream(String path, FileAccess fileAccess) {
            return target.CreateStream(path, fileAccess);
        }

        @Override
        public boolean ExistsStream(String path) {
            return target.ExistsStream(path);
        }
    }

    /**
     * Copies every table and each id counter into a side database. Without an explicit target it
     * then loads the copy back into a re-created live database and shortens the page storage; with
     * one it leaves the copy at that path. Returns false only when the explicit target already
     * exists.
     */
    public static boolean defragment(DatabaseInstance db, String targetPath) {
        Message.printMessage(new StringBuilder().append("Defragment ").append(db.getPath())
                .append(targetPath == null ? "" : " TO " + targetPath).toString());

        String newPath = DatabaseMaintenance.getFragmentName(db.getPath());
        if (targetPath != null) {
            // The default side path is refused as an explicit target, because the path comparison
            // after copying would then skip the reload that this path is used for.
            if (targetPath.equals(newPath)) {
                Exceptions.fail(targetPath);
            }
            newPath = targetPath;
            // An existing target is never overwritten; nothing is opened or copied before this
            // return.
            if (db.getConfig().ExistsStream(targetPath)) {
                return false;
            }
        }

        Session ids = db.openSession(Socket.Empty());
        try {
            // loadSchema supplies the full current schema, so every table is copied.
            DatabaseMaintenance.backup(db, newPath, ids.loadSchema());
            NoSwapConfig copyConf = new NoSwapConfig(db.getConfig());
            DatabaseInstance copy = new DatabaseInstance(db.getDatabaseId(), newPath, copyConf, null);
            try {
                Session fus = copy.openSession(Socket.Empty());
                try {
                    // For each index from 0 to PageFile.MAX_INDEX, the value returned by
                    // allocateId(i, 0) on the source is passed to allocateId on the copy, so the
                    // copy's ids carry on from the source.
                    for (short i = 0; i <= PageFile.MAX_INDEX; i++) {
                        fus.allocateId(i, ids.allocateId(i, 0));
                    }
                    fus.commit().Assert();
                } finally {
                    fus.dispose();
                }
            } finally {
                copy.dispose();
            }
        } finally {
            ids.dispose();
        }

        // Runs only for the default side path: the copy is tagged for defragment, and
        // restoreFromBackup re-creates this database and loads it back.
        if (!newPath.equals(targetPath)) {
            DatabaseMaintenance.writeMark(db.getConfig(), newPath, DEFRAG_MARK);
            DatabaseMaintenance.restoreFromBackup(db, newPath);
            // The storage is set to the start of a zero-length allocation from the table store;
            // e.g. a start of 5000 gives id 4999 and a length of 5000, dropping any space past it.
            long id = db.getTableStore().allocate(0).start - 1;
            db.getEngine().getPageStore().getStorage().setLength(id + 1L);
        }
        return true;
    }

    /**
     * Brings a database's tables in line with its configured metadata. Tables missing from the
     * stored schema are defined directly; a table whose stored definition fails TableDef.matches
     * is backed up under the configured definition, tagged clean, and then dropped and reloaded by
     * restoreFromBackup.
     */
    public static void checkMetadata(DatabaseInstance db) {
        Message.printMessage("CheckingMetadata " + db.getPath());
        String newPath = DatabaseMaintenance.getFragmentName(db.getPath());
        // A side file left by an earlier run is loaded first, so a load stopped partway is
        // finished before the schema is compared.
        if (db.getConfig().ExistsStream(newPath)) {
            DatabaseMaintenance.restoreFromBackup(db, newPath);
        }
        SchemaMap nf = (SchemaMap) db.getConfig().Metadata();
        SchemaMap fus = new SchemaMap();
        {
            Session ids2 = db.openSession(Socket.Empty());
            try {
                SchemaMap rf = ids2.loadSchema();
                for (Map.Entry<String, TableDef> kv : nf) {
                    if (rf.containsKey(kv.getKey())) {
                        // A table present on both sides but differing in name case, indexes or
                        // columns is queued for rebuild rather than redefined in place.
                        if (!rf.getRequired(kv.getKey()).matches(kv.getValue())) {
                            fus.addTable(kv.getValue());
                        }
                    } else {
                        Message.printMessage(new StringBuilder().append("Creating Table ").append(db.getPath())
                                .append(".").append(kv.getValue().name).toString());
                        ids2.defineTable(kv.getKey(), kv.getValue());
                    }
                }
                ids2.commit().Assert();
            } finally {
                ids2.dispose();
            }
        }
        // If backup or writeMark throws, the error is printed and restoreFromBackup still runs;
        // unless the file then ends with one of the two tags, it only empties the file.
        if (fus.size() > 0) {
            try {
                DatabaseMaintenance.backup(db, newPath, fus);
                DatabaseMaintenance.writeMark(db.getConfig(), newPath, CLEAN_MARK);
            } catch (Exception ce) {
                Message.printMessage("Exception Stopping Update " + ce.getMessage());
            }
            DatabaseMaintenance.restoreFromBackup(db, newPath);
        }
    }

    /**
     * Loads a tagged side file into db. For each table in the backup it clears and drops the live
     * table if present, defines every table with the backup's definition, brings over the id
     * counters and copies the records, then empties the side file.
     */
    public static void restoreFromBackup(DatabaseInstance db, String bkup) {
        NoSwapConfig bkconf = new NoSwapConfig(db.getConfig());
        Stream ms = bkconf.CreateStream(bkup, FileAccess.ReadWrite);
        try {
            byte[] bs = new byte[MARK_SIZE];
            long ll = ms.Length() - bs.length;
            // A file no longer than the tag, e.g. an empty one or one holding just 16 bytes, is
            // emptied and nothing is loaded.
            if (ll <= 0) {
                ms.SetLength(0);
                return;
            }
            ms.Position(ll);
            ms.Read(bs, 0, bs.length);

            UUID tag = new ByteBufferStream(bs).readUUID();
            if (CLEAN_MARK.equals(tag)) {
                // load the backup as it is
            } else if (DEFRAG_MARK.equals(tag)) {
                Message.printMessage("Initialize " + db.getPath());
                db.createDatabase();
            } else {
                // Any other tail is discarded by emptying the file.
                ms.SetLength(0);
                return;
            }
        } finally {
            ms.Dispose();
        }
        Message.printMessage(new StringBuilder().append("Load ").append(bkup)
                .append(" To ").append(db.getPath()).toString());
        DatabaseInstance bk = new DatabaseInstance(db.getDatabaseId(), bkup, bkconf, null);
        try {
            Session bkids = bk.openSession(Socket.Empty());
            SchemaMap nf;
            try {
                nf = bkids.loadSchema();
                for (TableDef td : nf.values()) {
                    boolean bkEmpty = false;
                    {
                        Session ids2 = db.openSession(Socket.Empty());
                        try {
                            // True only when db has a current version and that version contains
                            // the table; with no version the table counts as absent.
                            bkEmpty = ids2.getVersion() != null ? ids2.getVersion().findTable(td.name).present : false;
                        } finally {
                            ids2.dispose();
                        }
                    }

                    if (bkEmpty) {
                        Message.printMessage(new StringBuilder().append("Deleting Records ").append(db.getPath())
                                .append(".").append(td.name).toString());
                        long count = 0;
                        Session ids2 = null;
                        // Records are deleted using the rows scanned from the backup's copy of the
                        // table. Sessions commit after the 1st record and then after every 100
                        // more (the 101st, 201st, and so on), with the remainder committed after
                        // the loop; a failed commit is printed and ignored, and the table is
                        // dropped regardless.
                        Iterable<HashMap> iterator = CursorIterable.wrap(bkids.scan(HashMap.class, td.name, true));
                        for (HashMap hm : iterator) {
                            ids2 = ids2 == null ? db.openSession(Socket.Empty()) : ids2;
                            ids2.delete(td.name, hm);
                            ++count;
                            if ((count % 100) == 1) {
                                if (ids2.commit() != CommitResult.OK) {
                                    Message.printMessage(new StringBuilder().append("Delete Ignore ").append(td.name).toString());
                                }
                                ids2 = null;
                            }
                        }
                        if (ids2 != null) {
                            if (ids2.commit() != CommitResult.OK) {
                                Message.printMessage(new StringBuilder().append("Delete Ignore ").append(td.name).toString());
                            }
                            ids2 = null;
                        }
                        Message.printMessage(new StringBuilder().append("Deleting Table ").append(db.getPath())
                                .append(".").append(td.name).toString());
                        ids2 = db.openSession(Socket.Empty());
                        ids2.dropTable(td.name);
                        ids2.commit().Assert();
                    }
                }
                {
                    // Every backup table is defined in one session, after live copies were
                    // dropped, so each takes the backup's definition.
                    Session ids2 = db.openSession(Socket.Empty());
                    for (TableDef td : nf.values()) {
                        Message.printMessage(new StringBuilder().append("Creating Table ").append(db.getPath())
                                .append(".").append(td.name).toString());
                        ids2.defineTable(td.name, td);
                    }
                    ids2.commit().Assert();
                }
                {
                    Session fus = null;
                    fus = db.openSession(Socket.Empty());
                    for (short i = 0; i <= PageFile.MAX_INDEX; i++) {
                        long idv = bkids.allocateId(i, 0);
                        if (idv != 0L) {
                            // The target is first given the negation of its own result and then
                            // the backup's result; e.g. if the target returns 40 and the backup
                            // 75, the calls pass -40 and then 75.
                            fus.allocateId(i, 0 - fus.allocateId(i, 0));
                            fus.allocateId(i, idv);
                        }
                    }
                    fus.commit().Assert();
                }
            } finally {
                // The backup session closes here; copyTable opens its own sessions on both
                // databases.
                bkids.dispose();
            }

            for (TableDef td : nf.values()) {
                DatabaseMaintenance.copyTable(bk, db, td.name, td.name);
            }
        } finally {
            bk.dispose();
        }
        // Emptying the file after a finished load stops a later checkMetadata from loading it
        // again; an exception before this point leaves the tagged file in place for the next run.
        Stream wms = bkconf.CreateStream(bkup, FileAccess.ReadWrite);
        wms.SetLength(0);
        wms.Dispose();
    }

    /**
     * Copies every record of stname in sdb into ttname in tdb as raw entity bytes, scanning in
     * BoxDefragment.TableCopyOrder, and returns the count. Source and target must be different
     * instances. Commits use the same batching as the delete loop, e.g. 250 records commit after
     * records 1, 101 and 201 and the last 49 after the loop, and a failed commit throws through
     * Assert.
     */
    public static long copyTable(DatabaseInstance sdb, DatabaseInstance tdb, String stname, String ttname) {
        if (sdb == tdb) {
            Exceptions.fail();
        }
        long count = 0;
        Message.printMessage(new StringBuilder().append("Copying ").append(sdb.getPath()).append(".")
                .append(stname).append(" To ").append(tdb.getPath())
                .append(".").append(ttname).toString());
        Session sids = sdb.openSession(Socket.Empty());
        try {
            Iterable<OPEntity> iterator;
            Session tids = null;
            iterator = CursorIterable.wrap(sids.scan(OPEntity.class, stname, BoxDefragment.TableCopyOrder));

            for (OPEntity entity : iterator) {
                tids = tids == null ? tdb.openSession(Socket.Empty()) : tids;
                tids.insert(ttname, (byte[]) entity.Value, entity.Length);
                ++count;
                if ((count % 100) == 1) {
                    tids.commit().Assert();
                    tids = null;
                }
            }
            if (tids != null) {
                tids.commit().Assert();
                tids = null;
            }
        } finally {
            sids.dispose();
        }
        Message.printMessage(new StringBuilder().append("Copied ").append(tdb.getPath()).append(".")
                .append(ttname).append(", Totals ").append(count).toString());
        return count;
    }

    /**
     * Opens or creates a side database at bkup whose metadata is info, lets checkMetadata define
     * its tables, and copies each listed table's records from db. No tag is written here; callers
     * append it with writeMark.
     */
    public static void backup(DatabaseInstance db, String bkup, SchemaMap info) {
        Message.printMessage(new StringBuilder().append("Backup ").append(db.getPath())
                .append(" To ").append(bkup).toString());
        NoSwapConfig bkconf = new NoSwapConfig(db.getConfig());
        bkconf.Metadata(info);
        DatabaseInstance bk = new DatabaseInstance(db.getDatabaseId(), bkup, bkconf, null);
        try {
            // This call also checks for a side file of the side database itself, at bkup plus
            // ".frag".
            DatabaseMaintenance.checkMetadata(bk);
            for (TableDef td : info.values()) {
                DatabaseMaintenance.copyTable(db, bk, td.name, td.name);
            }
        } finally {
            bk.dispose();
        }
    }

    /**
     * Appends tag at the current end of dst, where restoreFromBackup's fixed-size read from the
     * end expects it.
     */
    public static void writeMark(DatabaseConfig conf, String dst, UUID tag) {
        Stream wms = conf.CreateStream(dst, FileAccess.ReadWrite);
        try {
            wms.Position(wms.Length());

            ByteBufferStream bco = new ByteBufferStream(new byte[MARK_SIZE]);
            bco.writeUUID(tag);
            // A tag of any other size would be read back wrongly by restoreFromBackup, so it fails
            // here.
            if (bco.getBytes().length != MARK_SIZE) {
                Exceptions.fail();
            }
            wms.Write(bco.getBytes(), 0, bco.getBytes().length);
            wms.Flush();
        } finally {
            wms.Dispose();
        }
    }

    /**
     * E.g. "data/app.db" gives "data/app.db.frag".
     */
    public static String getFragmentName(final String path) {
        return path + ".frag";
    }

}
