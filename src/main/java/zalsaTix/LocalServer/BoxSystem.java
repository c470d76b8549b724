/*
 * Groups static helpers: a shared CPerformance instance for optional console timing messages,
 * serialized error printing and simple placeholder formatting. DBDebug deletes a database's main
 * file together with its fragment, swap and buffer files from the base directory.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.Replication.QBuffer;
import zalsaTix.bytecodes.DatabaseMaintenance;
import zalsaTix.bytecodes.SwapLastStorage;

import java.io.File;
import java.util.Date;

public final class BoxSystem
{
    public static CPerformance performance = new CPerformance();

    public static class CPerformance
    {
        public boolean PrintEnable = false;

        public void Print(String message)
        {
            if (PrintEnable)
            {
                // Messages are suppressed unless PrintEnable is set, and each one is stamped with
                // the current time.
                System.out.println(message + " - " + new Date().toString());
            }
        }

        private Object unhandledlocked = new Object();

        public void CallUnhandledException(Object sender, Throwable ex)
        {
            // The lock keeps stack traces from concurrent threads from interleaving on the
            // console.
            synchronized (unhandledlocked)
            {
                ex.printStackTrace();
            }
        }

        public String MessageFormat(String frm, Object... args)
        {
            if (frm == null)
            {
                return "";
            }
            if (args == null || args.length < 1)
            {
                return frm;
            }
            for (int i = 0; i < args.length; i++)
            {
                // Placeholders are replaced by index, e.g. "{0} of {1}" with args 3 and 7 gives "3
                // of 7"; a null argument prints as null.
                frm = frm.replace("{" + i + "}", args[i] + "");
            }
            return frm;
        }

        public Object ChangeType(Object value, Class<?> targetType)
        {
            return null;
        }
    }

    public final static class DBDebug
    {
        public static void DeleteDBFiles(long address)
        {
            // The file name is built from the address with minus signs turned into underscores,
            // e.g. -5 gives db_5.ibx.
            DeleteDBFiles("db" + Long.toString(address).replace('-', '_') + ".ibx");
        }

        public static boolean DeleteDBFiles(String DBName)
        {
            // Each Delete result is ignored and the method returns true regardless, so missing
            // files are not reported.
            Delete(DatabaseMaintenance.getFragmentName(DBName));
            Delete(SwapLastStorage.swapFileName(DBName));
            Delete(DBName);

            String bufferName = QBuffer.GetBufferName(DBName);
            Delete(SwapLastStorage.swapFileName(bufferName));
            Delete(bufferName);
            return true;
        }

        private static boolean Delete(String dbName)
        {
            dbName = BoxFileStreamConfig.BaseDirectory + dbName;
            File f = new File(dbName);
            return f.delete();
        }
    }

}
