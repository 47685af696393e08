// Stand-in for Firebase Instance ID (a cloud service that needs Google Play services): hands out a
// token made on this device for this process, through a real Task from play-services-tasks.
package com.google.firebase.iid;

public interface InstanceIdResult
{
    String getToken();
}
