#ONTROL: SAM-BA 2.12's device list, with the R-ION's chips
array set devices {
    "at91sam3s4"    "at91sam3s4"
    "at91sam3s8"    "at91sam3s8"
}
