/*
 * Exposes a version number and a version string built from a fixed prefix followed by the negated
 * cVer, so with cVer 7 the string ends in -7.
 */
package zalsaTix;

final public class zalsaTixVersion
{
    public static final int Version = 1;
    private static final int cVer = 7;
   
    public static final String CompiledVersion()
    {
        return new StringBuilder("1  -600 ").append(-cVer).toString();
    } 
}
