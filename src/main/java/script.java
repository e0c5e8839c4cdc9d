/**
 * Holds a name and a content string, both set by its package-private constructor.
 */
public class script {
    String name;
    String cont;
    script(String name,String cont)
    {
        this.name=name;
        this.cont=cont;
    }
}
