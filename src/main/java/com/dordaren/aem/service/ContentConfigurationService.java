/*
 * Holds two settings for content validation: a regular expression for the content root to
 * validate, and the border colour for invalid components in Touch UI. The settings are read from
 * the OSGi component properties on activation, each falling back to its default when unset. The
 * colour must be a hex code, or the default is used instead. The getters return the values stored
 * by the last activation, and null before any activation.
 */
package com.dordaren.aem.service;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration of the Crownpeak DQM validation.
 * 
 *
 */
@Service(ContentConfigurationService.class)
@Component(
        label = "Crownpeak DQM Content Configuration",
        metatype = true,
        immediate = true,
        policy = ConfigurationPolicy.OPTIONAL)
public class ContentConfigurationService {

    private static final Logger log =
            LoggerFactory.getLogger(ContentConfigurationService.class);

    protected static final String DEFAULT_BORDER_COLOR = "#ff0000";
    protected static final String DEFAULT_ROOT_REGEXP = "/content/.*";
    /**
     * Accepts only a '#' followed by exactly 6 or 3 hex digits, e.g. "#a1B2c3" or "#fff"; "#ffff"
     * or "red" are rejected.
     */
    private static final String HEX_COLOR_PATTERN = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";

    @Property(value = DEFAULT_ROOT_REGEXP, label = "Content root regexp",
            description = "Regular expression matching content root that components " +
                    "will be validated by Crownpeak DQM service")
    public static final String CONTENT_PATH_REGEX = "content.path.regex";
    
    @Property(value = DEFAULT_BORDER_COLOR, label = "Invalid component border color",
            description = "Colour of the border surrounding invalid components in Touch UI. " +
                    "It should be a valid color HEX code, e.g. #ffffff")
    public static final String INVALID_COMPONENT_BORDER_COLOR = "invalid.component.border.color";
    
    private String contentPathRegex;
    private String invalidComponentBorderColor;

    @Activate
    public void activate(final ComponentContext ctx) {
    	// The path regex is stored as given, without checking that it compiles.
    	contentPathRegex = PropertiesUtil.toString(
                ctx.getProperties().get(CONTENT_PATH_REGEX), DEFAULT_ROOT_REGEXP);
        
        // Validate color
        final String borderColor = PropertiesUtil.toString(
                ctx.getProperties().get(INVALID_COMPONENT_BORDER_COLOR),
                DEFAULT_BORDER_COLOR);
        // An invalid colour is not fatal: it is replaced by red and logged as an error, so the
        // component still activates.
        if (borderColor.matches(HEX_COLOR_PATTERN)) {
            invalidComponentBorderColor = borderColor;
        } else {
            invalidComponentBorderColor = DEFAULT_BORDER_COLOR;
            log.error("Invalid color set for component border: " + borderColor);
        }
    }

    public String getContentPathRegex() {
        return contentPathRegex;
    }

    public String getInvalidComponentBorderColor() {
        return invalidComponentBorderColor;
    }

}
