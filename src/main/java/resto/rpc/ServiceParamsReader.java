/*
 * Gives a service call its deserialized inputs: the method's positional arguments, side arguments
 * looked up by SpecialArg key, and the time deserialization took.
 */
package resto.rpc;

import org.jetbrains.annotations.Nullable;

/**
 * The deserialized parameters of a call, handed in by the transport.
 */
public interface ServiceParamsReader {
    Object[] getMethodArgs();

    @Nullable
    Object getSpecialArg(SpecialArg arg);

    /** How long the parameters took to deserialize, in milliseconds. */
    long getDeserializationTime();
}
