/**
 * A named value of the scene scripts, looked up case-insensitively by findVariable and
 * variableValue.
 */
public class ScriptVar {
    /**
     * Matched ignoring case, so names differing only in case are not told apart.
     */
    public String name;
    public int value;
}
