package standins;

import netscape.javascript.JSObject;

/**
 * STAND-IN for the web page that hosts the windows: eval prints the script it was given. Found
 * by the program through META-INF/services/netscape.javascript.JSObject.
 */
public class Page extends JSObject {

    /**
     * Only prints; a real JSObject evaluates the script.
     */
    @Override
    public Object eval(String script) {
        System.out.println("page eval: " + script);
        return null;
    }

    @Override
    public Object call(String methodName, Object... args) {
        throw new UnsupportedOperationException(methodName);
    }

    @Override
    public Object getMember(String name) {
        throw new UnsupportedOperationException(name);
    }

    @Override
    public void setMember(String name, Object value) {
        throw new UnsupportedOperationException(name);
    }

    @Override
    public void removeMember(String name) {
        throw new UnsupportedOperationException(name);
    }

    @Override
    public Object getSlot(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSlot(int index, Object value) {
        throw new UnsupportedOperationException();
    }
}
