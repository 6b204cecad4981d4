// Stand-in for the context-server API (org.oasis_open.contextserver.api): a visitor session.
package org.oasis_open.contextserver.api;

public class Session extends Item {
}
