package zalsaTix;

final public class zalsaTixVersion
{
    public static final int Version = 1;
    private static final int cVer = 7;
   
    /**
     * Appends the negated cVer, so the result is "1  -600 -7".
     */
    public static final String CompiledVersion()
    {
        String jver = "1  -600 ";
        return new StringBuilder(jver).append(-cVer).toString();
    } 
}
