/*
 * Empty parent interface of Pluggable; it declares no members.
 */
package io.qualerio.waphs;

interface BasePlugin {

}
