/*
 * Turns a battery golden profile XML file into a BatteryGoldenProfile object. The constructor
 * stores the context and file path. prepareGolderProfileObjectFromXML then parses the file with
 * DOM, copies text values from the first asset_info, battery_info and test elements and from every
 * stat element, and returns the filled profile. getTagValue does each lookup and returns the text
 * of the first matching descendant. The result is also kept in a static field shared by every
 * instance, and any failure along the way makes the method return null.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.deepdiveutils;

import android.content.Context;
import android.util.Log;

import com.norvabex.nativediagnostic.libs.oneDiagLib.utils.AppUtils;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ParseGoldenProfileData {

    private static final String TAG = "ParseGoldenProfileData";

    public Context mContext;
    public String filepath;

    //Below code is for parsing the battery golden profile XML
    public static final String TAG_ASSET_INFO = "asset_info";
    /**
     * Static, so each parse by any instance replaces the profile that all others see. It is
     * assigned before the fields are read, so a parse that throws midway leaves a partly filled
     * object here while the method returns null.
     */
    public static BatteryGoldenProfile batteryGoldenProfile;

    //Asset Details
    public static final String TAG_PLATFORM = "platform";
    public static final String TAG_MANUFACTURER = "manufacturer";
    public static final String TAG_MODEL = "model";
    public static final String TAG_ANDROIDVERSION = "androidversion";
    public static final String TAG_APILEVEL = "apilevel";
    public static final String TAG_OSVERSION = "osversion";
    public static final String TAG_BUILDNUMBER = "buildnumber";
    public static final String TAG_UNIQUE_ID = "unique_id";
    public static final String TAG_SERIALNUMBER = "serialnumber";


    public static final String TAG_BATTERY_INFO = "battery_info";

    //Battery stats
    public static final String TAG_TEST = "test";
    public static final String TAG_NAME = "name";
    public static final String TAG_DISPLAYNAME = "displayname";
    public static final String TAG_REPORTTIME = "reporttime";
    public static final String TAG_DRAINTESTDONE = "draintestdone";
    public static final String TAG_STAT = "stat";
    public static final String TAG_VOLTAGE = "voltage";
    public static final String TAG_BATTERY = "battery";
    public static final String TAG_TEMPERATURE = "temperature";
    public static final String TAG_TIME = "time";
    public static final String TAG_TECHNOLOGY = "technology";

    /**
     * Constructor to be used to initiate the XML file parsing
     *
     * @param filepath The filepath of the file to be parsed - provide the full path of the file with the file name and extn
     */
    public ParseGoldenProfileData(Context mContext, String filepath) {
        // No parsing happens here; the file is read only when prepareGolderProfileObjectFromXML is
        // called.
        this.mContext = mContext;
        this.filepath = filepath;
    }


    public BatteryGoldenProfile prepareGolderProfileObjectFromXML() {
        try {
            // Initialize a file with the entire file path.
            File filepathobj = new File(filepath);

            //Parse the same
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Do not resolve external entities
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document doc = builder.parse(filepathobj);
            // Merges adjacent text nodes so that getFirstChild in getTagValue sees a value's whole
            // text as one node.
            doc.getDocumentElement().normalize();


            /**
             * ================  Asset Data ===============================
             * Below code is just to get the Asset_Info data from the golden profile file
             *======================================================
             */
            Node nasset_info = doc.getElementsByTagName(TAG_ASSET_INFO).item(0);
            // item(0) is null when the document has no asset_info element; the cast keeps null,
            // and the first getTagValue call then throws, which ends in the catch block.
            Element elementasset_info = (Element) nasset_info;

            Log.i(TAG,getTagValue(elementasset_info, TAG_PLATFORM));
            batteryGoldenProfile = new BatteryGoldenProfile();
            batteryGoldenProfile.setPlatform(getTagValue(elementasset_info, TAG_PLATFORM));

            AppUtils.printLog(TAG, getTagValue(elementasset_info, TAG_MANUFACTURER), null, Log.DEBUG);
            batteryGoldenProfile.setManufacturer(getTagValue(elementasset_info, TAG_MANUFACTURER));

            AppUtils.printLog(TAG, getTagValue(elementasset_info, TAG_MODEL), null, Log.DEBUG);
            batteryGoldenProfile.setModel(getTagValue(elementasset_info, TAG_MODEL));

            AppUtils.printLog(TAG, getTagValue(elementasset_info, TAG_ANDROIDVERSION), null, Log.DEBUG);
            batteryGoldenProfile.setAndroidversion(getTagValue(elementasset_info, TAG_ANDROIDVERSION));

            AppUtils.printLog(TAG, getTagValue(elementasset_info, TAG_APILEVEL), null, Log.DEBUG);
            // Byte.parseByte accepts only -128 to 127 with no surrounding spaces, so text such as
            // " 30", or a missing tag, throws NumberFormatException and aborts the whole parse.
            batteryGoldenProfile.setApilevel(Byte.parseByte(getTagValue(elementasset_info, TAG_APILEVEL)));

            AppUtils.printLog(TAG, getTagValue(elementasset_info, TAG_OSVERSION), null, Log.DEBUG);
            batteryGoldenProfile.setOsversion(getTagValue(elementasset_info, TAG_OSVERSION));

            AppUtils.printLog(TAG, getTagValue(elementasset_info, TAG_BUILDNUMBER), null, Log.DEBUG);
            batteryGoldenProfile.setBuildnumber(getTagValue(elementasset_info, TAG_BUILDNUMBER));

            AppUtils.printLog(TAG, getTagValue(elementasset_info, TAG_UNIQUE_ID), null, Log.DEBUG);
            // The unique id must fit a signed long; like the other numeric fields, it is parsed
            // without trimming.
            batteryGoldenProfile.setUniqueId(Long.parseLong(getTagValue(elementasset_info, TAG_UNIQUE_ID)));

            AppUtils.printLog(TAG, getTagValue(elementasset_info, TAG_SERIALNUMBER), null, Log.DEBUG);
            batteryGoldenProfile.setSerialnumber(getTagValue(elementasset_info, TAG_SERIALNUMBER));


            /**
             * ================  BATTERY STATS ===============================
             * Below code is just to get the battery info, test and stat data from the golden profile file
             *======================================================
             */
            Node nbattery_info = doc.getElementsByTagName(TAG_BATTERY_INFO).item(0);
            Element elementbattery_info = (Element) nbattery_info;
            AppUtils.printLog(TAG, getTagValue(elementasset_info, TAG_TECHNOLOGY), null, Log.DEBUG);
            batteryGoldenProfile.setTechnology(getTagValue(elementbattery_info, TAG_TECHNOLOGY));


            // getElementsByTagName on the document searches the whole tree, so the first test
            // element anywhere is used, wherever it sits.
            Node ntest = doc.getElementsByTagName(TAG_TEST).item(0);
            Element elementtest = (Element) ntest;
            AppUtils.printLog(TAG, getTagValue(elementasset_info, TAG_NAME), null, Log.DEBUG);
            batteryGoldenProfile.setName(getTagValue(elementtest, TAG_NAME));

            AppUtils.printLog(TAG, getTagValue(elementasset_info, TAG_DISPLAYNAME), null, Log.DEBUG);
            batteryGoldenProfile.setDisplayname(getTagValue(elementtest, TAG_DISPLAYNAME));

            AppUtils.printLog(TAG, getTagValue(elementasset_info, TAG_REPORTTIME), null, Log.DEBUG);
            batteryGoldenProfile.setReporttime(getTagValue(elementtest, TAG_REPORTTIME));

            AppUtils.printLog(TAG, getTagValue(elementasset_info, TAG_DRAINTESTDONE), null, Log.DEBUG);
            batteryGoldenProfile.setDraintestdone(getTagValue(elementtest, TAG_DRAINTESTDONE));


            // Likewise every stat element in the document is collected, in document order; if
            // there are none, the profile gets an empty list.
            NodeList nstat = doc.getElementsByTagName(TAG_STAT);
            List<Stats> statsList = new ArrayList<>();

            for (int i = 0; i < nstat.getLength(); i++) {
                Node nNode = nstat.item(i);
                Element element = (Element) nNode;
                // Example:
                // <stat><voltage>4200</voltage><battery>85</battery><temperature>310</temperature><time>600</time></stat>
                // gives a Stats with voltage 4200, battery 85, temperature 310 and time 600.
                // Voltage and temperature must fit a short (up to 32767) and battery a byte (up to
                // 127).
                Stats stats = new Stats();
                AppUtils.printLog(TAG, getTagValue(elementasset_info, TAG_VOLTAGE), null, Log.DEBUG);
                stats.setVoltage(Short.valueOf(getTagValue(element, TAG_VOLTAGE)));
                AppUtils.printLog(TAG, getTagValue(elementasset_info, TAG_BATTERY), null, Log.DEBUG);
                stats.setBattery(Byte.valueOf(getTagValue(element, TAG_BATTERY)));
                AppUtils.printLog(TAG, getTagValue(elementasset_info, TAG_TEMPERATURE), null, Log.DEBUG);
                stats.setTemperature(Short.valueOf(getTagValue(element, TAG_TEMPERATURE)));
                AppUtils.printLog(TAG, getTagValue(elementasset_info, TAG_TIME), null, Log.DEBUG);
                stats.setTime(Integer.parseInt(getTagValue(element, TAG_TIME)));
                statsList.add(stats);
            }


            AppUtils.printLog(TAG, "Golden Profile successfully prepared:", null, Log.DEBUG);

            // The list is attached only after every stat parses, so one bad stat value leaves the
            // shared profile's stats list unset by this call.
            batteryGoldenProfile.setStatsList(statsList);
            return batteryGoldenProfile;
        } catch (Exception e) {
            // Parse, I/O, number-format and null-pointer failures are all handled alike: logged at
            // error level, then the method falls through to return null, so callers must check for
            // null.
            AppUtils.printLog(TAG, "Golden Profile Prepare exception occured:.", e, Log.ERROR);
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Gets the element value for the tag entered
     *
     * @param element The element to be checked if that has the data
     * @param tag     The tag which is to be looked for in the element passed
     * @return The value of the element
     */
    public static String getTagValue(Element element, String tag) {
        // Searches all descendants of element, not only direct children, and takes the first match
        // in document order; for example <a><b><x>1</x></b><x>2</x></a> gives "1" for tag x.
        String value = "";
        NodeList nlValues = element.getElementsByTagName(tag);
        if (null != nlValues && nlValues.getLength() > 0) {
            Element valueTag = (Element) nlValues.item(0);
            // If the matched element has no child, the default empty value is returned; if its
            // first child is an element rather than text, getNodeValue gives null.
            Node valueNode = valueTag.getFirstChild();
            if (valueNode != null) {
                value = valueNode.getNodeValue();
            }
        }
        return value;
    }

}
