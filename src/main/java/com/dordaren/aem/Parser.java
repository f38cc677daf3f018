package com.dordaren.aem;

import java.io.IOException;
import java.util.Collection;

/**
 * Parses errors detected by Crownpeak DQM validation
 * <p/>
 */
public interface Parser<T> {


    /**
     * Parses the given response
     *
     * @return parsed errors
     * @throws IOException in case of a problem or the connection was aborted
     */
    Collection<T> parse() throws IOException;

}
