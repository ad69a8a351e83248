/*
 * Parses the server-info XML reply with a SAX handler that writes straight into this object's
 * fields. The response element's attributes give the branch name and startup time. Each commit
 * element's text becomes one entry in the commit list. Each push_notification_template element
 * adds its id attribute to the template list. The getters return the empty defaults until the body
 * has been parsed.
 */
package com.garsavex.network.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DeveloperOptionsGetServerInfoResponse extends XMLResponse {

    private String startupTime = "";
    private String branchName = "";
    private List<String> lastCommits = new ArrayList<String>();

    protected DeveloperOptionsGetServerInfoResponse(APIRequest<? extends APIResponse> request,
            HttpResponse httpResponse, Exception networkException) {
        super(request, httpResponse, networkException);
    }

    /**
     * Ids in document order; duplicates are kept as separate entries.
     */
    private List<String> pushNotificationTemplates = new ArrayList<String>();

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            // Commit text can reach characters() in several chunks, so it is gathered here and
            // reset at each commit start.
            private StringBuilder textBuilder = new StringBuilder();;
            // True from a commit start tag until the next end tag of any element.
            private boolean isInCommit;

            @Override
            protected void doStartElement(String uri, String localName, String qName,
                    Attributes atts) throws SAXException {
                switch (localName) {
                default:
                    break;

                case "response":
                    // SAX getValue returns null for an absent attribute, which replaces the ""
                    // default.
                    branchName = atts.getValue("branch_name");
                    startupTime = atts.getValue("startup_time");
                    break;

                case "commit":
                    textBuilder.setLength(0);
                    isInCommit = true;
                    break;

                case "push_notification_template":
                    String pushNotificationTemplateId = atts.getValue("id");
                    pushNotificationTemplates.add(pushNotificationTemplateId);
                    break;
                }
            }

            @Override
            public void endElement(String uri, String localName, String name) throws SAXException {
                // The base handler's end-tag work runs first, before the commit is closed.
                super.endElement(uri, localName, name);
                // The first end tag after a commit start closes it, and the gathered text becomes
                // one entry; for example <commit>abc</commit> adds "abc".
                if (isInCommit) {
                    isInCommit = false;
                    lastCommits.add(textBuilder.toString());
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                // Only text inside a commit is kept, so whitespace between other elements is
                // dropped.
                if (isInCommit) {
                    textBuilder.append(ch, start, length);
                }
            }
        };
    }

    public String getStartupTime() {
        return startupTime;
    }

    public String getBranchName() {
        return branchName;
    }

    public List<String> getLastCommits() {
        return lastCommits;
    }

    public List<String> getPushNotificationTemplates() {
        return pushNotificationTemplates;
    }
}
