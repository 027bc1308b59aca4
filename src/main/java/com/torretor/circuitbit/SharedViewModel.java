/*
 * Keeps one LiveData flag that observers of a shared ViewModel watch to show or hide the
 * account-gated views.
 */
package com.torretor.circuitbit;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Holds whether the server reported the account as active. It starts as false, so the gated
 * views stay hidden until a status check says otherwise.
 */
public class SharedViewModel extends ViewModel {
    private final MutableLiveData<Boolean> accountActivated = new MutableLiveData<>(false);

    public LiveData<Boolean> getAccountActivated() {
        return accountActivated;
    }

    public void setAccountActivated(boolean activated) {
        // setValue is the main-thread setter of LiveData, so callers must be on the main thread.
        accountActivated.setValue(activated);
    }
}
