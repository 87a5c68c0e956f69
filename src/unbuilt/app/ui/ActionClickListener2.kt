// Moved verbatim from src/main/java/app/ui/ActionClickListener2.kt (onClick: case 10 lines 120-123, case 15 lines 180-184, case 24 lines 358-361 of the first commit): writes into AlertDialog.Builder's AlertParams and ScanOptions' fields, replaced there by setTitle/setItems and setDesiredBarcodeFormats/setPrompt/setBeepEnabled/setOrientationLocked/setCaptureActivity.
                    val alertParams = params as AlertParams
                    alertParams.title = "Backup & restore"
                    alertParams.onClickListener = PinMenuClickListener(activity, 1)
                    alertParams.items = backupOptions
                            formats = listOf("QR_CODE")
                            extras.put("PROMPT_MESSAGE", "Point at the QR on the child's phone")
                            extras.put("BEEP_ENABLED", true)
                            extras.put("SCAN_ORIENTATION_LOCKED", false)
                            captureActivity = SquareCaptureActivity::class.java
                        extras.put("PROMPT_MESSAGE", "Point the camera at the child's QR code")
                        formats = listOf("QR_CODE")
                        extras.put("BEEP_ENABLED", false)
                        extras.put("SCAN_ORIENTATION_LOCKED", true)
