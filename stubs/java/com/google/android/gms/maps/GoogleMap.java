// Stand-in for Google Maps (not served by a registry): the map type the app declares; no map is shown.
package com.google.android.gms.maps;

public final class GoogleMap
{
}
