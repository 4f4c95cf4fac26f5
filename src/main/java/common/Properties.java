/*
 * java.util.Properties with integer getters that fall back to default values.
 */
package common;

public class Properties extends java.util.Properties
{
    public Properties()
    {
        super();
    }

    public Properties(Properties defaults)
    {
        super(defaults);
    }

    /**
     * A missing or non-numeric value falls back to the defaults table, which must be set and must
     * hold a number for the key.
     */
    public int getInt(String key)
    {
        try
        {
            String val = getProperty(key);
            return Integer.parseInt(val);
        }
        catch(NumberFormatException ignore)
        {
            // use the default value
        }
        return Integer.parseInt(defaults.getProperty(key));
    }

    /**
     * A null or unparsable value returns defaultValue.
     */
    public int getInt(String key, int defaultValue)
    {
        try
        {
            String val = getProperty(key);
            return (val == null) ? defaultValue : Integer.parseInt(val);
        }
        catch(NumberFormatException ignore)
        {
            return defaultValue;
        }
    }
}
