package com.bs.smarttouch.stubs;

import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the system side of an accessibility service's window queries, which Robolectric
 * does not answer: findAccessibilityNodeInfosByText searches the node and the children a test
 * gave it, and finds every node whose text contains the given text, ignoring case, as the system
 * does. Tests use it with {@code @Config(shadows = WindowContentStandIn.class)}.
 */
@Implements(AccessibilityNodeInfo.class)
public class WindowContentStandIn extends ShadowAccessibilityNodeInfo {

    @RealObject
    private AccessibilityNodeInfo node;

    @Implementation
    protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
        List<AccessibilityNodeInfo> found = new ArrayList<>();
        collect(node, text.toLowerCase(), found);
        return found;
    }

    /** Walks the children themselves: getChild hands out copies, as the system does. */
    private static void collect(AccessibilityNodeInfo node, String text, List<AccessibilityNodeInfo> found) {
        if (node.getText() != null && node.getText().toString().toLowerCase().contains(text)) {
            found.add(node);
        }
        List<AccessibilityNodeInfo> children = ReflectionHelpers.getField(Shadow.extract(node), "children");
        if (children != null) {
            for (AccessibilityNodeInfo child : children) {
                collect(child, text, found);
            }
        }
    }
}
