package dalvinia.lib.cmdline;

/**
 * Stores information about a command line argument (used internaly in the {@link CommandLineProcessor} class)
 */
public class CommandLineArgument {

    private String arg;
    private String descriptionLines;
    /**
     * The object and methodName are a pair: the named method is called on this object when the
     * switch is found.
     */
    private Object object;
    private String methodName;

    /**
     * Sets the name of the paramter switch (include the leading '-' character)
     */
    public void setArg(final String arg) {
        // The switch includes its leading '-', e.g. "-h".
        this.arg=arg;
    }

    /**
     * Sets the descriptive text that is shown when the caller requests help on the arguments
     * Including lines seporated by the newline character (\n)
     */
    public void setDescriptionText(final String descriptionLines) {
        // The text may span several lines separated by '\n'.
        this.descriptionLines=descriptionLines;
    }

    /**
     * Sets the object that should be called when the input argument is found
     * @param object Object to be called when the switch is found
     */
    public void setObject(Object object) {
        this.object = object;
    }

    /**
     * Sets the name of the method to be called when the switch is found
     * @param methodName Name of the method to be called
     */
    public void setMethodName(final String methodName) {
        this.methodName=methodName;
    }

    public String getArg() {
        return arg;
    }

    public String getDescriptionText() {
        return descriptionLines;
    }

    public Object getObject() {
        return object;
    }

    public String getMethodName() {
        return methodName;
    }

}
