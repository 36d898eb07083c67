package app.hash;

public abstract class Hashing
{
    //Taken from the clock when the class is loaded.
    static final int seed = (int)System.currentTimeMillis();

    public static HashFunction sha256()
    {
        // The holder class delays building the SHA-256 function until the first call here.
        return Hashing.Sha256Holder.SHA256;
    }

    private abstract static class Sha256Holder
    {
        static final HashFunction SHA256 = new MessageDigestHashFunction("SHA-256", "Hashing.sha256()");

        private Sha256Holder()
        {
        }
    }
}
