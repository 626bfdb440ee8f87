package oracle.mobile.cloud.internal;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import oracle.mobile.cloud.internal.concrete.Logger;

/**
 * This class allows you to state a pattern up front, then give it a url, and find the closest pattern match.
 * Patterns and urls are turned into lists of strings.
 * Patterns can include "*" and "**" to fill for a single and multiple components, respectively:
 * Example:
 * A definition given as "*" would match "/x/y", "/x/z", but not "/x/y/z".
 * A definition given as "**" would match "/x/y", "/x/z", and "/x/y/z".
 * With both definitions, the pattern with the most tokens always wins.
 * In the case of ties, precedence goes to the pattern with the fewest "*" or "**".
 * If no pattern matches, the default policy is returned (which is setable).
 * You may add as many patterns as you want.
 *
 */
public class UrlPolicyHelper {

    /**
     * Policy tree definition
     */
    public class Node
    {
        public Map children = new HashMap();
        public int depth = 0;
        public String key;
        public  Object data;
        public Node parent;

        //add a child node and set its values
        public void addChild(Node node)
        {
            // Depth equals the number of parts from the root, which getPolicy compares against the
            // URL part index.
            node.depth = this.depth  + 1;
            node.parent = this;
            // A second child with the same key replaces the first in the map.
            this.children.put(node.key, node);
        }

        //check for the existence of a child with a given key
        public boolean hasChild(String key)
        {
            return this.children.containsKey(key);
        }

        //get a reference to a child, if it exists
        public Node getChild(String key)
        {
            return (Node)this.children.get(key);
        }
    }
    //a pattern definition
    public  class UrlPolicy
    {
        public String pattern;
        //the url split into its parts
        public String[] parts;
        public SyncPolicy policy;
        public UrlPolicy(String pattern, SyncPolicy policy) throws MalformedURLException {
            // For absolute patterns the protocol and authority become the first two parts,
            // matching the layout built by getStringArrayFromUrl; a path-only pattern starts at
            // the root instead, so it is compared against the protocol and authority slots.
            pattern = pattern.trim();
            this.pattern = pattern;
            this.policy = policy;

            ArrayList parts = new ArrayList();
            if (pattern.startsWith("http://") || pattern.startsWith("https://")) {
                URL url = new URL(pattern);
                parts.add(url.getProtocol());
                parts.add(url.getAuthority());
                pattern = url.getPath();
            }
            StringTokenizer st = new StringTokenizer(pattern, "/");
            while (st.hasMoreElements())
            {
                String part = (String)st.nextElement();
                // Empty segments from repeated or trailing slashes are dropped, so "/a//b/" yields
                // ["a","b"].
                if (part.length() > 0) {
                    parts.add(part);
                }
            }
            this.parts = (String[])parts.toArray(new String[0]);
        }

        //how many parts of this pattern are wild cards
        public int wildcardCount()
        {
            int c = 0;
            for (int i = 0; i<this.parts.length;i++)
            {
                String part = this.parts[i];
                // Counts both "*" and "**"; used only to break depth ties.
                if (part.equals("*")||part.equals("**")) c++;
            }
            return c;
        }
    }

    public class RedirectRule {
        private String candidateBaseUrlString;
        private URL candidateBaseUrl;
        private String redirectUrlString;

        public RedirectRule(URL candidateBaseUrl, String redirectUrl) {

            this.candidateBaseUrl = candidateBaseUrl;
            this.redirectUrlString = redirectUrl;
        }

        public RedirectRule(String candidateBaseUrlStr, String redirectUrl) throws MalformedURLException {
            this.candidateBaseUrlString = candidateBaseUrlStr;
            this.candidateBaseUrl = new URL(candidateBaseUrlStr);
            this.redirectUrlString = redirectUrl;
        }

        public boolean match(URL aUrl) {
            if (aUrl == null) {
                return false;
            }
            // Matches on protocol and authority only, ignoring case; the path is never compared.
            return (aUrl.getAuthority().equalsIgnoreCase(this.candidateBaseUrl.getAuthority()) && aUrl.getProtocol().equalsIgnoreCase(this.candidateBaseUrl.getProtocol()));
        }

        public String getSyncAdapterUrl() {
            return this.redirectUrlString;
        }

        public String getCandidateBaseUrl() {
            // Used as a prefix length when stripping the request path, so it must be the same
            // string the request URL starts with.
            return this.candidateBaseUrl.toString();
        }
    }

    private List redirectRules;

    private final Node root = new Node();
    private SyncPolicy defaultPolicy;
    private String syncBaseUrl;

    public UrlPolicyHelper(String baseUrl) {
        this.redirectRules = new ArrayList();
        this.setSyncBaseUrl(baseUrl);
    }
    //sets the default policy to return if no pattern is matched
    public void setDefaultPolicy(SyncPolicy policy)
    {
        this.defaultPolicy = policy;
    }

    //add an expiration pattern.
    public void add(String pattern, SyncPolicy policy) throws MalformedURLException {
        // Walks or creates one node per part; the final node holds the pattern, and adding the
        // same pattern again replaces its policy.
        UrlPolicy p = new UrlPolicy(pattern, policy);
        int count = p.parts.length;
        Node node = this.root;

        for (int i = 0;i<count;i++)
        {
            String part = p.parts[i];

            if (node.hasChild(part))
            {
                node = node.getChild(part);
            } else {
                Node newNode = new Node();
                newNode.key = part;

                node.addChild(newNode);
                node = newNode;

            }
        }
        node.data = p;
    }

    //get a policy for the given url
    public SyncPolicy getPolicy(URL url)
    {
        // Starts from a copy of the default, so setDefaultPolicy must have been called before the
        // first lookup; callers may alter the result without affecting stored policies.
        SyncPolicy returnPolicy = this.defaultPolicy.copy();
        String[] parts = this.getStringArrayFromUrl(url);

        //work with a stack.  There is no recursion here
        Stack stack = new Stack();
        stack.push(this.root);

        List matchNodes = new ArrayList();

        while (stack.size() > 0)
        {
            Node node = (Node)stack.pop();
            int depth = node.depth;

            //finished the final node no more work to do
            if (depth >= parts.length) continue;

            String part = parts[depth];

            //is there a one for one match
            if (node.hasChild(part))
            {
                Node cnode = node.getChild(part);
                // An exact or "*" child only counts as a match on the final URL part and only if a
                // pattern ends there; otherwise it is searched deeper.
                if (depth == parts.length - 1)
                {
                    //no explicit pattern on nodes with no data
                    if (cnode.data != null) {
                        matchNodes.add(cnode);
                    }
                } else {
                    stack.push(cnode);
                }
            }

            //is there a * match in a valid node one level down
            if (node.hasChild("*"))
            {
                Node cnode = node.getChild("*");

                if (depth == parts.length - 1)
                {
                    //no explicit pattern on nodes with no data
                    if (cnode.data != null) {
                        matchNodes.add(cnode);
                    }
                } else {
                    stack.push(cnode);
                }
            }

            //is there a ** match in a valid node; a ** in the middle of a pattern holds no data
            if (node.hasChild("**") && node.getChild("**").data != null)
            {
                //this is the most shallow match possible, so we needn't push it
                matchNodes.add(node.getChild("**"));
            }
        }

        //find the most eligible match
        int depth = 0;
        UrlPolicy policy = null;

        for (int i = 0; i < matchNodes.size(); i ++) {
            Node node = (Node)matchNodes.get(i);

            //if the depth is greater than what we have, then always overwrite
            if (node.depth > depth)
            {
                policy = (UrlPolicy)node.data;
                depth = node.depth;
            } else if (node.depth == depth)
            {
                //if the depth is the same check to see which is more succinct
                if (policy != null)
                {
                    //if the old one has more wildcards, then take this new node
                    if (policy.wildcardCount() > ((UrlPolicy)node.data).wildcardCount())
                    {
                        policy = (UrlPolicy)node.data;
                        depth = node.depth;
                    }
                }
            }
        }

        if (policy != null) {
            // Copied so callers cannot change the stored rule.
            returnPolicy = policy.policy.copy();
        }
        return returnPolicy;
    }

    public void addRedirectRule(URL candidateUrl, String redirectUrlString) {
        //sanity check
        if (redirectUrlString != null) {
            redirectRules.add(new RedirectRule(candidateUrl, redirectUrlString));
        }
    }

    public void addRedirectRule(String candidateUrlStr, String redirectUrlString) throws MalformedURLException {
        //sanity check
        if (redirectUrlString != null) {
            redirectRules.add(new RedirectRule(candidateUrlStr, redirectUrlString));
        }
    }

    public URL getRedirectedUrl(URL aUrl, String redirectBaseUrl) {
        for (int i = 0; i < redirectRules.size(); i ++) {
            RedirectRule rule = (RedirectRule)redirectRules.get(i);
            // The first matching rule decides; a malformed result returns null without trying
            // later rules.
            if (rule.match(aUrl)) {
                String requestPath = aUrl.toString().substring(rule.getCandidateBaseUrl().length());
                String relativePath = null;
                if (!requestPath.startsWith("/")) {
                    relativePath = "/" + requestPath;
                } else {
                    relativePath = requestPath;
                }
                String newUrl = null;
                if (isAbsoluteUrl(rule.getSyncAdapterUrl())) {
                    //remove or replace the relativePart with path;
                    newUrl = rule.getSyncAdapterUrl();
                    // An absolute target already ending with the path is used as is; otherwise the
                    // path is appended, avoiding a double slash.
                    if (!newUrl.endsWith(relativePath)) {
                        if (newUrl.endsWith("/")) {
                            newUrl = newUrl.substring(0, newUrl.length() - 1) + relativePath;
                        } else {
                            newUrl = newUrl + relativePath;
                        }
                    }
                } else {
                    //not absolute url
                    if (rule.getSyncAdapterUrl().length() == 0 || rule.getSyncAdapterUrl().equals("/")) {
                        //add the path to syncbaseUrl
                        if (relativePath.endsWith("/")) {
                            relativePath = relativePath.substring(0, relativePath.length() - 1);
                        }
                        if (redirectBaseUrl.endsWith("/")) {
                            newUrl = redirectBaseUrl.substring(0, redirectBaseUrl.length() - 1) + relativePath;
                        } else {
                            newUrl = redirectBaseUrl + relativePath;
                        }
                    } else {
                        if (rule.getSyncAdapterUrl().startsWith("/")) {
                            newUrl = rule.getSyncAdapterUrl();
                        } else {
                            newUrl = "/" + rule.getSyncAdapterUrl();
                        }

                        if (redirectBaseUrl.endsWith("/")) {
                            newUrl = redirectBaseUrl.substring(0, redirectBaseUrl.length() - 1) + newUrl;
                        } else {
                            newUrl = redirectBaseUrl + newUrl;
                        }
                        if (newUrl.endsWith("/")) {
                            newUrl = newUrl.substring(0, newUrl.length() - 1);
                        }

                        if (relativePath.startsWith("/")) {
                            newUrl = newUrl + relativePath;
                        } else {
                            newUrl = newUrl + "/" + relativePath;
                        }
                    }
                }
                if (Logger.isLoggable(0)) {
                    Logger.debug("UrlPolicyHelper", "generated url is " + newUrl);
                }
                try {
                    return new URL(newUrl);
                } catch (MalformedURLException e){
                    if (Logger.isLoggable(2)) {
                        Logger.error("UrlPolicyHelper", "malformed url string===" + newUrl + "::" + e);
                    }
                }
                return null;
            }
        }
        return null;
    }

    private String[] getStringArrayFromUrl(URL url)
    {
        ArrayList list = new ArrayList();
        // Protocol and authority lead the part list so they line up with absolute patterns.
        list.add(url.getProtocol());
        list.add(url.getAuthority());

        String path = url.getPath();
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreElements())
        {
            String part = (String)st.nextElement();
            if (part.length() > 0) {
                list.add(part);
            }
        }
        return (String[])list.toArray(new String[0]);

    }

    public void setSyncBaseUrl(String syncBaseUrl)
    {
        this.syncBaseUrl = syncBaseUrl;
    }

    private boolean isAbsoluteUrl(String url) {
        return (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"));
    }
}
