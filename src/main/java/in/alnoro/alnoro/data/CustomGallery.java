/*
 * Holds a path string and a selection flag that starts false.
 */
package in.alnoro.alnoro.data;

public class CustomGallery {


    public String sdcardPath;



    public boolean isSeleted = false;
}
