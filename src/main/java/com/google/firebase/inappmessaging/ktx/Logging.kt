package com.google.firebase.inappmessaging.ktx
