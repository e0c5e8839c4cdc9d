/*
 * An empty class with only a no-argument constructor and no state.
 */
package de.mivero.leupdate;

public class bleCmd{

    public bleCmd(){    }

}
