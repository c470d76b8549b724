package zalsaTix.LocalServer.Replication;

public class QBuffer
{
    /**
     * For example, "db42.ibx" gives "db42.ibx.buf", which differs from the database's ".swp" and
     * ".frag" files.
     */
    public static String GetBufferName(String dbName)
    {
        // A null dbName gives "null.buf" rather than an error.
        return dbName + ".buf";
    }

}
