package renvirex.sdk;

/** What p2ptransdk.getvariables fills in for a render object. */
public class VariableInfo {
}
